/*
 * Checks RateAppReminder.app_launched, which counts launches and elapsed days in shared
 * preferences and returns true when it shows its dialog. The tests press the dialog's buttons
 * through ShadowAlertDialog and check what the ButtonPressListener heard. Remind later starts the
 * count over, while rate and no thanks stop all further prompts.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RateAppReminderTest {

	/**
	 * Each test gets a fresh activity and listener log, because JUnit creates a new instance of
	 * the test class for every test.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final StringBuilder pressed = new StringBuilder();
	private final RateAppReminder.ButtonPressListener listener = new RateAppReminder.ButtonPressListener() {
		public void onRateButtonPressed() { pressed.append("rate "); }
		public void onRemindButtonPressed() { pressed.append("remind "); }
		public void onDontShowButtonPressed() { pressed.append("dontshow "); }
	};

	private boolean launch() {
		// Zero days and four launches, so the fourth call shows the dialog.
		return RateAppReminder.app_launched(activity, "App", 0, 4, listener);
	}

	private void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling runs anything the click posted to the main looper before the test looks at its
		// effects.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void showsOnTheFourthLaunchAndRemindLaterStartsTheCountOver() {
		assertFalse(launch());
		assertFalse(launch());
		assertFalse(launch());
		assertTrue(launch());
		// The neutral button is remind later; the count restarts, so four more launches are
		// needed.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("remind ", pressed.toString());

		assertFalse(launch());
		assertFalse(launch());
		assertFalse(launch());
		assertTrue(launch());
	}

	@Test
	public void waitsTheDaysSinceTheFirstLaunch() {
		// One day and one launch: this first call records the first-launch time, so no day has yet
		// passed.
		assertFalse(RateAppReminder.app_launched(activity, "App", 1, 1, listener));
		// Backdating the first launch by 25 hours, more than one day, makes the next launch
		// qualify.
		activity.getSharedPreferences(RateAppReminder.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putLong(RateAppReminder.KEY_FIRST_LAUNCH, System.currentTimeMillis() - 25L * 60 * 60 * 1000).commit();
		assertTrue(RateAppReminder.app_launched(activity, "App", 1, 1, listener));
	}

	@Test
	public void rateOpensTheStorePageAndNeitherRateNorNoThanksAsksAgain() {
		for (int i = 0; i < 4; i++) launch();
		press(AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Rate must open the store page for this app's package.
		assertEquals("market://details?id=syvavo.dortmund", store.getDataString());
		// Eight launches, two full counts of four, stay silent after rating.
		for (int i = 0; i < 8; i++) assertFalse(launch());

		// Clearing the preferences restarts the counting from nothing for the no-thanks case.
		activity.getSharedPreferences(RateAppReminder.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
		for (int i = 0; i < 4; i++) launch();
		press(AlertDialog.BUTTON_NEGATIVE);
		for (int i = 0; i < 8; i++) assertFalse(launch());
		// The log shows that each test's presses reached the listener exactly once.
		assertEquals("rate dontshow ", pressed.toString());
	}
}
