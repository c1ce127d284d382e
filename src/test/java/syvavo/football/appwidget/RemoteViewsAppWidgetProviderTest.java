/*
 * Checks that a deletion broadcast to the fan chant widget provider removes only the deleted id
 * from the running service. WidgetHost places widgets 7 and 8 and returns the started service.
 * After the broadcast, WidgetHost.deliver hands the service whatever the provider started in
 * response.
 */
package syvavo.football.appwidget;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import syvavo.football.appwidget.fanchant.FanChantAppWidgetProvider;
import syvavo.football.appwidget.fanchant.FanChantAppWidgetService;

@RunWith(RobolectricTestRunner.class)
public class RemoteViewsAppWidgetProviderTest {

	@Test
	public void deletingAWidgetRemovesItFromItsService() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<FanChantAppWidgetService> service = WidgetHost.place(FanChantAppWidgetProvider.class, FanChantAppWidgetService.class, 7, 8);
		assertNotNull(service.get().appWidgets.get(7));

		// the launcher removes widget 7: Android tells its provider
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(new ComponentName(app, FanChantAppWidgetProvider.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		// Without this the provider's request stays in the started-services queue, and the
		// service's map would still hold 7.
		WidgetHost.deliver(service);

		assertNull(service.get().appWidgets.get(7));
		// Widget 8 shares the service and must survive the deletion of 7.
		assertNotNull(service.get().appWidgets.get(8));
	}
}
