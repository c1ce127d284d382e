/*
 * Tests the announcer widget's promo and purchased views, and what its configuration activity
 * sends on OK and on cancel. The first test places widget 5 with WidgetHost, stores the purchase
 * flag, and then sends the service an update action itself, so the change shows only through that
 * update. The second test drives the configuration activity the launcher opens and checks its
 * result and the start intent it sends to the service.
 */
package syvavo.football.appwidget.announcer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import syvavo.dortmund.R;
import syvavo.football.appwidget.WidgetHost;
import syvavo.football.market.MarketInfo;

@RunWith(RobolectricTestRunner.class)
public class AnnouncerAppWidgetTest {

	@Test
	public void showsThePromoWithoutThePurchaseAndItsViewWithIt() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<AnnouncerAppWidgetService> service = WidgetHost.place(AnnouncerAppWidgetProvider.class, AnnouncerAppWidgetService.class, 5);
		// Without the purchase flag, the host view holds the promo text.
		assertNotNull(WidgetHost.widgets().getViewFor(5).findViewById(R.id.appwidget_announcer_promo_text));

		// the test's part: the purchase is stored; then the service's next update redraws
		app.getSharedPreferences("WallpaperPrefs", 0).edit().putBoolean(MarketInfo.PREF_APPWIDGET_SOUNDS_AND_NOTIFICATIONS_PURCHASED, true).commit();
		// Start id 99 keeps this command apart from the ids WidgetHost hands out, and the action
		// is the one the service handles as an update.
		service.withIntent(new Intent(app, AnnouncerAppWidgetService.class).setAction("valrarix._engine30.appwidget.ACTION_APPWIDGET_UPDATE")).startCommand(0, 99);
		View view = WidgetHost.widgets().getViewFor(5);
		assertNull(view.findViewById(R.id.appwidget_announcer_promo_text));
		// The purchased layout replaces the promo with the announcer text.
		assertNotNull(view.findViewById(R.id.appwidget_announcer_text));
	}

	@Test
	public void okSendsTheWidgetsValuesToItsServiceAndCancelSendsNothing() {
		Application app = RuntimeEnvironment.getApplication();
		// the launcher opens the configuration of a widget it has just placed
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5);
		AnnouncerAppWidgetConfigurationActivity activity = Robolectric.buildActivity(AnnouncerAppWidgetConfigurationActivity.class, configure).setup().get();
		activity.findViewById(R.id.baseappwidget_configurationactivity_cancel_button).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		// Cancel finishes the activity with RESULT_CANCELED and starts no service at all.
		assertNull(shadowOf(app).getNextStartedService());

		// A fresh activity is built, since the first one has finished.
		activity = Robolectric.buildActivity(AnnouncerAppWidgetConfigurationActivity.class, configure).setup().get();
		activity.findViewById(R.id.baseappwidget_configurationactivity_ok_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(5, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		Intent sent = shadowOf(app).getNextStartedService();
		assertEquals(AnnouncerAppWidgetService.class.getName(), sent.getComponent().getClassName());
		assertEquals(5, sent.getIntExtra("appWidgetId", 0));
		// The default of false makes this fail if the extra is missing, not only if it is false.
		assertTrue(sent.getBooleanExtra(AnnouncerAppWidgetProvider.EXTRA_APPWIDGET_ANNOUNCER_NEWWIDGET, false));
		// Here the default is true, so the extra must be present and false; no purchase flag was
		// stored in this test.
		assertFalse(sent.getBooleanExtra(AnnouncerAppWidgetProvider.EXTRA_APPWIDGET_ANNOUNCER_PURCHASED, true));
	}
}
