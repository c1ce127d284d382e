/*
 * Sends the marketing broadcast carrying a store-page value and a sender package, then follows the
 * two hops it causes. First the receiver starts WallpaperSettings. Then that screen, set up with
 * the same intent, starts PromoActivity with launch mode 2 and the sender package as its payload.
 * Started intents are taken from the application's queue in order, so the settings intent is read
 * before the promo one.
 */
package syvavo.football.tracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import syvavo.football.market.PromoActivity;
import syvavo.football.wallpaper.WallpaperSettings;

@RunWith(RobolectricTestRunner.class)
public class CFLaunchReceiverTest {

	@Test
	public void aMarketingBroadcastOpensTheStorePageItNames() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("syvavo.football.Marketing_Intent").putExtra("storepage values", "Unlock talking clock")
				.putExtra(Intent.EXTRA_PACKAGE_NAME, "campaign.sender"));
		// Idling the main looper delivers the broadcast to its receiver.
		shadowOf(Looper.getMainLooper()).idle();
		Intent settingsIntent = shadowOf(app).getNextStartedActivity();
		assertEquals(WallpaperSettings.class.getName(), settingsIntent.getComponent().getClassName());

		ActivityController<WallpaperSettings> settings = Robolectric.buildActivity(WallpaperSettings.class, settingsIntent).setup();
		Intent promo = shadowOf(app).getNextStartedActivity();
		assertEquals(PromoActivity.class.getName(), promo.getComponent().getClassName());
		assertEquals(2, promo.getIntExtra("promoactivitylaunchmode", 0));
		assertEquals("campaign.sender", promo.getStringExtra("promoactivitypayload"));
		// Takes the settings screen through its full end of life, so it does not outlive the test.
		settings.pause().stop().destroy();
	}
}
