package valrarix._syvavo.preference;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpsellCheckBoxPreferenceTest {

	private Preference disabledClicked;

	@Test
	public void clickGoesToListenerWhileAppearingDisabledAndTogglesOtherwise() {
		UpsellCheckBoxPreference pref = new UpsellCheckBoxPreference(RuntimeEnvironment.getApplication(), null);
		pref.setOnDisabledPreferenceClickListener(new OnDisabledPreferenceClickListener() {
			public void onDisabledPreferenceClick(Preference p) {
				disabledClicked = p;
			}
		});

		pref.setAppearDisabled(true);
		pref.performClick(null);
		assertSame(pref, disabledClicked);
		assertFalse(pref.isChecked());

		disabledClicked = null;
		pref.setAppearDisabled(false);
		pref.performClick(null);
		assertNull(disabledClicked);
		assertTrue(pref.isChecked());
	}
}
