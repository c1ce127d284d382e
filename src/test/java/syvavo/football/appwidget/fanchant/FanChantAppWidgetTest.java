/*
 * Robolectric tests that drive the fan chant widget through WidgetHost: place binds a widget id
 * and starts its service, widgets() gives the view the host shows, and deliver hands the service
 * whatever a click started. The first test stores the purchase and re-sends the update action, so
 * the promo gives way to the playable background; it then checks that a tap creates exactly one
 * MediaPlayer and that it is playing. The second follows the unpurchased promo tap through the
 * configuration activity to the store.
 */
package syvavo.football.appwidget.fanchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import syvavo.dortmund.R;
import syvavo.football.appwidget.WidgetHost;
import syvavo.football.market.MarketInfo;
import syvavo.football.market.PromoActivity;

@RunWith(RobolectricTestRunner.class)
public class FanChantAppWidgetTest {

	@Test
	public void showsThePromoUntilPurchasedThenATapPlaysTheChant() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<FanChantAppWidgetService> service = WidgetHost.place(FanChantAppWidgetProvider.class, FanChantAppWidgetService.class, 7);
		View view = WidgetHost.widgets().getViewFor(7);
		assertNotNull(view.findViewById(R.id.appwidget_fanchant_promo_text));
		// Before any purchase only the promo layout is drawn, so the background view that a tap
		// plays from is absent.
		assertNull(view.findViewById(R.id.appwidget_fanchant_background));

		// the test's part: the purchase is stored; then the service's next update redraws
		app.getSharedPreferences("WallpaperPrefs", 0).edit().putBoolean(MarketInfo.PREF_APPWIDGET_SOUNDS_AND_NOTIFICATIONS_PURCHASED, true).commit();
		service.withIntent(new Intent(app, FanChantAppWidgetService.class).setAction("valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE")).startCommand(0, 99);
		view = WidgetHost.widgets().getViewFor(7);
		assertNull(view.findViewById(R.id.appwidget_fanchant_promo_text));

		// Registers the chant's raw resource URI with the shadow player, with a 150 ms duration
		// and no preparation delay, so the player the service creates for it can be prepared and
		// started.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.fanchant),
				new ShadowMediaPlayer.MediaInfo(150, 0));
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Collects every MediaPlayer created from here on, so the test can count them and ask the
		// one made by the tap whether it plays.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		view.findViewById(R.id.appwidget_fanchant_background).performClick();
		// The click only starts a service intent; the player exists only after deliver passes that
		// intent to the running service.
		WidgetHost.deliver(service);
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void aTapOnThePromoOpensTheConfigurationAskingToUnlockWhichOpensTheStoreInMode3() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<FanChantAppWidgetService> service = WidgetHost.place(FanChantAppWidgetProvider.class, FanChantAppWidgetService.class, 7);
		WidgetHost.widgets().getViewFor(7).findViewById(R.id.appwidget_fanchant_promo_text).performClick();
		WidgetHost.deliver(service);

		// The promo click, once delivered to the service, starts the configuration activity for
		// widget 7 with the unlock request set.
		Intent configure = shadowOf(app).getNextStartedActivity();
		assertEquals(FanChantAppWidgetConfigurationActivity.class.getName(), configure.getComponent().getClassName());
		assertEquals(7, configure.getIntExtra("appWidgetId", 0));
		assertTrue(configure.getBooleanExtra(FanChantAppWidgetProvider.EXTRA_APPWIDGET_FANCHANT_REQUEST_UNLOCK, false));

		// Building and setting up the activity with that intent is enough for it to start the
		// store straight away, in mode 3.
		FanChantAppWidgetConfigurationActivity activity = Robolectric.buildActivity(FanChantAppWidgetConfigurationActivity.class, configure).setup().get();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(PromoActivity.class.getName(), store.getComponent().getClassName());
		assertEquals(3, store.getIntExtra(PromoActivity.INTENT_EXTRA_LAUNCH_MODE, -1));
	}
}
