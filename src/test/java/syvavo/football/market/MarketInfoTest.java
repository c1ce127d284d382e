/*
 * Checks, through the application's WallpaperPrefs file, that a single purchase flag makes only
 * its own item report as bought, and that the unlock-all flag makes every item getter report true.
 * MarketInfo.initialize is called before any flag is read. Each flag is written with commit, so
 * the getter right after it already sees the value.
 */
package syvavo.football.market;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarketInfoTest {

	@Test
	public void unlockAllCountsForEveryItem() {
		Application app = RuntimeEnvironment.getApplication();
		MarketInfo.initialize(app);
		app.getSharedPreferences("WallpaperPrefs", 0).edit().putBoolean("pref_appwidgetsounds_and_notifications_purchased", true).commit();
		assertTrue(MarketInfo.getAppWidgetSoundsAndNotificationsPurchased());
		assertFalse(MarketInfo.getAppWidgetClockPurchased() || MarketInfo.getAppWidgetSocialPurchased() || MarketInfo.getUnlockAllPurchased());

		// The sounds flag from the first half is never cleared, so this half sets unlock-all on
		// top of it.
		app.getSharedPreferences("WallpaperPrefs", 0).edit().putBoolean("pref_unlock_all_purchased", true).commit();
		assertTrue(MarketInfo.getUnlockAllPurchased() && MarketInfo.getAppWidgetClockPurchased()
				&& MarketInfo.getAppWidgetSocialPurchased() && MarketInfo.getAppWidgetSoundsAndNotificationsPurchased());
	}
}
