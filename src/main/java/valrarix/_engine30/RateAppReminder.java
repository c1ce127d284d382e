/*
 * Keeps a launch count, a first-launch time and a never-again flag in private shared preferences.
 * Each app_launched call counts one launch until the flag is set. When both thresholds are met it
 * shows an AlertDialog whose buttons either set the flag (rate, no thanks) or restart both
 * counters (later), and then tell the listener.
 */
package valrarix._engine30;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the app's launches and asks the user to rate it once both enough days and enough launches
 * have passed since the first launch (or since "remind me later").
 */
public class RateAppReminder {

	public interface ButtonPressListener {
		void onRateButtonPressed();
		void onRemindButtonPressed();
		void onDontShowButtonPressed();
	}

	static final String PREFS_NAME = "rateappreminder";
	static final String KEY_DONT_SHOW = "dontshowagain";
	static final String KEY_LAUNCH_COUNT = "launch_count";
	static final String KEY_FIRST_LAUNCH = "date_firstlaunch";

	/** Counts this launch; shows the dialog when it is due and says whether it did. */
	public static boolean app_launched(final Context context, String appName, int daysUntilPrompt, int launchesUntilPrompt,
			final ButtonPressListener listener) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Once the flag is set, launches stop being counted and the dialog never shows again.
		if (prefs.getBoolean(KEY_DONT_SHOW, false)) {
			return false;
		}

		final long now = System.currentTimeMillis();
		final long launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
		long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
		// 0 means nothing was stored, so the first counted launch starts the waiting period.
		if (firstLaunch == 0) {
			firstLaunch = now;
		}
		// commit writes synchronously, so the count is stored even if the dialog is never
		// answered.
		prefs.edit().putLong(KEY_LAUNCH_COUNT, launchCount).putLong(KEY_FIRST_LAUNCH, firstLaunch).commit();

		// Both thresholds must be met. With 3 days and 5 launches, a fifth launch on day 1 shows
		// nothing, but the next launch after day 3 shows the dialog. 24L makes the product a long,
		// so large day counts do not overflow int.
		if (launchCount < launchesUntilPrompt || now < firstLaunch + daysUntilPrompt * 24L * 60 * 60 * 1000) {
			return false;
		}

		// Dismissing the dialog without a button leaves the stored values as they are, so it shows
		// again on the next launch. context must be able to host a dialog, such as an Activity.
		new AlertDialog.Builder(context)
			.setTitle(context.getString(R.string.rate_title, appName))
			.setMessage(context.getString(R.string.rate_message, appName))
			.setPositiveButton(R.string.rate_rate, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
					// Opens the store page for this package. startActivity throws when no app
					// handles the market scheme, but the flag is already set by then.
					context.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + context.getPackageName())));
					// listener must not be null; every button calls it.
					listener.onRateButtonPressed();
				}
			})
			.setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The count starts over: the next reminder waits the same days and launches again.
					prefs.edit().putLong(KEY_LAUNCH_COUNT, 0).putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).commit();
					listener.onRemindButtonPressed();
				}
			})
			.setNegativeButton(R.string.rate_nothanks, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
					listener.onDontShowButtonPressed();
				}
			})
			.show();
		return true;
	}
}
