/*
 * Makes the Play billing service intent resolve and bind to a StoreStandIn under Robolectric. It
 * does this by registering the service, giving it an intent filter for the bind action and mapping
 * that intent to the StoreStandIn binder. It must run before anything binds to billing.
 */
package valrarix._market;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.vending.billing.StoreStandIn;

/** Test helper, the host's part: Play's billing service resolves and binds to the store stand-in. */
public class PlayHost {
	public static void bindStore(Application app) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ComponentName play = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		// The component must be known to the package manager for the intent to resolve.
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(play);
		shadowOf(app.getPackageManager()).addIntentFilterForService(play, new IntentFilter(bind.getAction()));
		// Binds with this intent connect to the StoreStandIn, created with the application.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, play, new StoreStandIn(app));
	}
}
