/*
 * Turns a marketing intent into an intent that opens WallpaperSettings with a flag to show the
 * promo screen. The intent can also carry a launch mode chosen from its store page extra, and the
 * package name.
 */
package syvavo.football.tracking;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import syvavo.football.market.PromoActivity;
import syvavo.football.wallpaper.WallpaperSettings;

import valrarix._syvavo.tracking.LaunchReceiver;

public class CFLaunchReceiver extends LaunchReceiver {

    @Override
    protected String getAction() {
        // Action string this receiver reports to its LaunchReceiver base.
        return "syvavo.football.Marketing_Intent";
    }

    @Override
    protected Intent getLaunchIntent(final Context context,
                                     final Intent intent, final String packageName) {
        final String storePage = intent.getStringExtra("storepage values");
        Intent launchIntent = new Intent(context, WallpaperSettings.class);
        
        if (storePage != null) {
            // contentEquals is an exact, case-sensitive match. A missing or unmatched value adds
            // no launch mode, so only the promo flag is set. The three values differ, so at most
            // one mode is set.
            if (storePage.contentEquals("Ultimate Pack")) {
                launchIntent.putExtra("promoactivitylaunchmode", PromoActivity.INTENT_EXTRA_LAUNCH_MODE_SETTINGS);
            }
            if (storePage.contentEquals("Unlock talking clock")) {
                launchIntent.putExtra("promoactivitylaunchmode", PromoActivity.INTENT_EXTRA_LAUNCH_MODE_APPWIDGET_CLOCK);
            }
            if (storePage.contentEquals("Unlock announcer")) {
                launchIntent.putExtra("promoactivitylaunchmode", PromoActivity.INTENT_EXTRA_LAUNCH_MODE_SOUNDS);
            }
        }
        launchIntent.putExtra("wallpapersettingslaunchpromoactivity", true);
        // A null or empty package name is left out rather than stored as an extra.
        if (!TextUtils.isEmpty(packageName)) {
            launchIntent.putExtra("wallpapersettingslaunchpromoactivitypayload", packageName);
        }
        return launchIntent;
    }

}
