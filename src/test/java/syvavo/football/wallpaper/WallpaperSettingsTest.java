/*
 * Opens the WallpaperSettings preference screen under Robolectric and clicks its entries to check
 * where each one leads. A paid checkbox goes to PromoActivity in mode 3 unless the purchase is
 * stored and the restore has answered. Share opens a chooser, the how-to entries open their
 * tutorials, and the keyboard entry opens a store URL. A promo result of 1 refreshes stored
 * purchases from the store, and the rate dialog's button is tracked under its own label. Every
 * opened screen is kept so closeSettings can end it.
 */
package syvavo.football.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import syvavo.dortmund.R;
import syvavo.football.TutorialActivity;
import syvavo.football.market.MarketInfo;
import syvavo.football.market.PromoActivity;
import valrarix._market.PlayHost;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("WallpaperPrefs", 0);
	/**
	 * Every controller opened during a test, all ended together in closeSettings.
	 */
	private final List<ActivityController<WallpaperSettings>> opened = new ArrayList<ActivityController<WallpaperSettings>>();

	private WallpaperSettings open(Intent intent) {
		ActivityController<WallpaperSettings> controller = Robolectric.buildActivity(WallpaperSettings.class, intent).setup();
		opened.add(controller);
		// Idling after setup lets work the screen posted at startup run before the test clicks.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private Intent click(WallpaperSettings settings, String key) {
		// Runs the preference's own click handling, then takes the next started activity from the
		// queue. It returns null when the click only changed a value.
		settings.getPreferenceScreen().findPreference(key).performClick(settings.getPreferenceScreen());
		return shadowOf(app).getNextStartedActivity();
	}

	@After
	public void closeSettings() {
		// Market keeps its listeners statically: each screen leaves as Android would end it
		for (ActivityController<WallpaperSettings> controller : opened) {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void withoutThePurchaseAPaidCheckboxOpensTheStoreInMode3() {
		WallpaperSettings settings = open(null);
		Intent promo = click(settings, "pref_gmail");
		assertEquals(PromoActivity.class.getName(), promo.getComponent().getClassName());
		assertEquals(3, promo.getIntExtra("promoactivitylaunchmode", 0));
		// The value stays at its resource default because the click went to the store instead of
		// toggling.
		assertEquals(app.getResources().getBoolean(R.bool.pref_gmail_def), prefs.getBoolean("pref_gmail", false));
	}

	@Test
	public void withThePurchaseStoredAPaidCheckboxToggles() {
		prefs.edit().putBoolean(MarketInfo.PREF_APPWIDGET_SOUNDS_AND_NOTIFICATIONS_PURCHASED, true).commit();
		WallpaperSettings settings = open(null);
		// the restore's answer, as the store would give it: the test begins behind the billing check
		settings.onRestoreTransactionsResponse(true);
		shadowOf(Looper.getMainLooper()).idle();
		// null means the click started nothing and instead flipped the value away from its
		// default.
		assertEquals(null, click(settings, "pref_soundfx"));
		assertEquals(!app.getResources().getBoolean(R.bool.pref_soundfx_def), prefs.getBoolean("pref_soundfx", false));
	}

	@Test
	public void shareOpensAChooserWithTheShareTexts() {
		Intent chooser = click(open(null), "pref_share");
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent under EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app.getString(R.string.share_sharesubject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(app.getString(R.string.share_sharebody), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void eachHowToEntryOpensItsTutorial() {
		WallpaperSettings settings = open(null);
		String[] keys = {"pref_howto_clock_widget", "pref_howto_searchbar", "pref_howto_soundfx"};
		int[] texts = {R.string.tutorial_clock_widget_text, R.string.tutorial_searchbar_text, R.string.tutorial_soundfx_text};
		for (int i = 0; i < keys.length; i++) {
			Intent intent = click(settings, keys[i]);
			// Each tutorial intent is built into a TutorialActivity, so the text it actually shows
			// can be read.
			TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
			assertEquals(app.getString(texts[i]), ((TextView) tutorial.findViewById(R.id.tutorial_text)).getText().toString());
		}
	}

	@Test
	public void theKeyboardEntryOpensItsStoreUrl() {
		Intent store = click(open(null), "pref_howto_keyboard");
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(app.getString(R.string.market_keyboard_url), store.getDataString());
	}

	@Test
	public void promoResult1RefreshesTheInventory() {
		PlayHost.bindStore(app);
		WallpaperSettings settings = open(null);
		// With the store bound, setup starts PromoActivity. That intent is taken here so the
		// result can be delivered as its answer.
		Intent promo = shadowOf(app).getNextStartedActivity();

		// a flag the store does not confirm: the refresh after result 1 replaces it with the store's answer
		prefs.edit().putBoolean(MarketInfo.PREF_APPWIDGET_SOUNDS_AND_NOTIFICATIONS_PURCHASED, true).commit();
		shadowOf(settings).receiveResult(promo, Activity.RESULT_OK, new Intent().putExtra("promoactivityresult", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(MarketInfo.getAppWidgetSoundsAndNotificationsPurchased());
	}

	@Test
	public void theRateDialogTracksEachButtonUnderItsOwnLabel() throws Exception {
		WallpaperSettings settings = null;
		for (int launch = 0; launch < 4; launch++) {
			settings = open(null);
		}
		// tracker is private, so it is read by reflection from the last screen opened, the one
		// whose rate dialog is the latest shown.
		Field field = WallpaperSettings.class.getDeclaredField("tracker");
		field.setAccessible(true);
		Tracker tracker = (Tracker) field.get(settings);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<Map<String, String>> hits = tracker.getHits();
		// &el is the event-label field of the last hit; the positive button is logged under rate.
		assertEquals("rate", hits.get(hits.size() - 1).get("&el"));
	}
}
