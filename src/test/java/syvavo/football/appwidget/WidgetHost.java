/*
 * Plays the launcher's and Android's part when widgets are placed. The ids are bound to a provider
 * in the shadow AppWidgetManager, the provider gets the update broadcast, and the service it
 * starts is built and started through a ServiceController. deliver then keeps forwarding every
 * later started-service intent to that controller, idling the main looper after each so follow-up
 * work runs. All start commands share one static counter for start ids.
 */
package syvavo.football.appwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The host part of placing widgets: what the launcher and Android do between the components. */
public final class WidgetHost {
	/**
	 * Incremented before every start command, so each command gets a new id across all tests in
	 * the run.
	 */
	private static int startId = 0;

	public static ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
	}

	/** Binds the ids to the provider, sends it the update broadcast and starts the service it asked for. */
	public static <T extends Service> ServiceController<T> place(Class<? extends AppWidgetProvider> provider, Class<T> service, int... ids) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName component = new ComponentName(app, provider);
		for (int id : ids) {
			// Binding first makes the ids belong to the provider before the update broadcast names
			// them.
			widgets().bindAppWidgetId(id, component);
		}
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
		// Runs the broadcast receivers, whose service start requests land in the shadow
		// application's queue.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric hands the broadcast to every provider with that action, Android to the named one only:
		// the service this provider asked for is taken, the others' requests are dropped.
		Intent asked = null;
		// Drains the whole queue so no stray request is left for a later deliver; if several
		// requests match, the last one is used.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(service.getName())) {
				asked = intent;
			}
		}
		if (asked == null) {
			throw new AssertionError("the provider asked for no " + service.getSimpleName());
		}
		// The service is built with the intent the provider sent, so it sees the same action and
		// extras as it would on a device.
		ServiceController<T> controller = Robolectric.buildService(service, asked).create();
		controller.startCommand(0, ++startId);
		return controller;
	}

	/** Hands every intent started since to the running service, as Android would. */
	public static void deliver(ServiceController<?> controller) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(Looper.getMainLooper()).idle();
		// Intents started while a command runs are queued and picked up by this same loop, until
		// the queue is empty.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			controller.withIntent(intent).startCommand(0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
