package valrarix._syvavo.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives a marketing broadcast and opens the screen the subclass names for it, as a new task.
 */
public abstract class LaunchReceiver extends BroadcastReceiver {

	protected abstract String getAction();

	/** packageName: the sender's Intent.EXTRA_PACKAGE_NAME, null when absent. */
	protected abstract Intent getLaunchIntent(Context context, Intent intent, String packageName);

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!getAction().equals(intent.getAction())) {
			return;
		}
		final Intent launchIntent = getLaunchIntent(context, intent, intent.getStringExtra(Intent.EXTRA_PACKAGE_NAME));
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(launchIntent);
	}
}
