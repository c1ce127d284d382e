/*
 * Checks that the widget service stops its periodic updates while the screen is off and resumes
 * them when it is on again. The purchase flag is written straight to preferences, so only an
 * update run by the service itself can replace the promo view. Whether the promo is still there
 * after 31 minutes of looper time shows whether the loop ran.
 */
package syvavo.football.appwidget;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syvavo.dortmund.R;
import syvavo.football.appwidget.fanchant.FanChantAppWidgetProvider;
import syvavo.football.appwidget.fanchant.FanChantAppWidgetService;
import syvavo.football.market.MarketInfo;

@RunWith(RobolectricTestRunner.class)
public class RemoteViewsAppWidgetServiceTest {

	@Test
	public void screenOffStopsTheUpdateLoopAndScreenOnRestartsIt() {
		Application app = RuntimeEnvironment.getApplication();
		WidgetHost.place(FanChantAppWidgetProvider.class, FanChantAppWidgetService.class, 7);
		// the test's part: the purchase is stored; only the next update shows it
		app.getSharedPreferences("WallpaperPrefs", 0).edit().putBoolean(MarketInfo.PREF_APPWIDGET_SOUNDS_AND_NOTIFICATIONS_PURCHASED, true).commit();
		PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);

		// Both the power manager's interactive state and the broadcast are set, so the service
		// sees the screen as off whichever of the two it reads.
		shadowOf(power).setIsInteractive(false);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
		// The promo is still shown, so no update ran during 31 minutes with the screen off.
		assertNotNull(WidgetHost.widgets().getViewFor(7).findViewById(R.id.appwidget_fanchant_promo_text));

		shadowOf(power).setIsInteractive(true);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
		// With the screen back on, an update has run within 31 minutes and redrawn the widget
		// without the promo.
		assertNull(WidgetHost.widgets().getViewFor(7).findViewById(R.id.appwidget_fanchant_promo_text));
	}
}
