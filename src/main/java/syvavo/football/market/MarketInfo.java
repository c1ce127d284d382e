/*
 * Keeps which in-app items the user owns as boolean flags in one preferences file.
 * updatePurchaseState writes the flags from Market's owned-item list, and the static getters read
 * them back through the context that initialize stores. Each flag is already stored true when
 * unlock-all is owned, and isPurchased checks unlock-all again when reading.
 */
package syvavo.football.market;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import syvavo.football.VersionDefinition;
import valrarix._market.Market;
import valrarix._market.MarketListener;

/**
 * The app's purchases, each kept as a flag in the "WallpaperPrefs" preferences so every part reads
 * them at once. Unlock-all counts for every item.
 */
public class MarketInfo {
	public static final String ITEM_UNLOCK_ALL = "lwpdortmund_gwallet_unlock_all";
	public static final String ITEM_CLOCK_WIDGET = "lwpdortmund_gwallet_clock_widget";
	public static final String ITEM_SOCIAL_NETWORKS = "lwpdortmund_gwallet_social_networks";
	public static final String ITEM_SOUNDS = "lwpdortmund_gwallet_sounds";

	public static final String PREFS_NAME = "WallpaperPrefs";
	public static final String PREF_UNLOCK_ALL_PURCHASED = "pref_unlock_all_purchased";
	public static final String PREF_APPWIDGET_CLOCK_PURCHASED = "pref_appwidgetclock_purchased";
	public static final String PREF_APPWIDGET_SOCIAL_PURCHASED = "pref_appwidgetsocial_purchased";
	public static final String PREF_APPWIDGET_SOUNDS_AND_NOTIFICATIONS_PURCHASED = "pref_appwidgetsounds_and_notifications_purchased";

	private static Context context = null;

	public static void initialize(Context ctx) {
		// The application context is kept, falling back to ctx when there is none, so the static
		// field does not hold on to an activity.
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	/** Stores the flags from Market's owned items; leaves them while Market knows none (no restore yet). */
	public static void updatePurchaseState(Context ctx, MarketListener listener) {
		List<String> items = Market.getPurchasedItems(ctx);
		// A null list leaves the stored flags as they are, while an empty list writes every flag
		// false.
		if (items == null) {
			return;
		}
		// For example, owning only ITEM_SOUNDS stores unlock-all false, clock false, social false
		// and sounds true; owning ITEM_UNLOCK_ALL stores all four true.
		boolean all = items.contains(ITEM_UNLOCK_ALL);
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so getters called right after this see the new values.
		getPrefs(ctx).edit()
				.putBoolean(PREF_UNLOCK_ALL_PURCHASED, all)
				.putBoolean(PREF_APPWIDGET_CLOCK_PURCHASED, all || items.contains(ITEM_CLOCK_WIDGET))
				.putBoolean(PREF_APPWIDGET_SOCIAL_PURCHASED, all || items.contains(ITEM_SOCIAL_NETWORKS))
				.putBoolean(PREF_APPWIDGET_SOUNDS_AND_NOTIFICATIONS_PURCHASED, all || items.contains(ITEM_SOUNDS))
				.apply();
	}

	public static boolean getUnlockAllPurchased() {
		return isPurchased(PREF_UNLOCK_ALL_PURCHASED);
	}

	public static boolean getAppWidgetClockPurchased() {
		return isPurchased(PREF_APPWIDGET_CLOCK_PURCHASED);
	}

	public static boolean getAppWidgetSocialPurchased() {
		return isPurchased(PREF_APPWIDGET_SOCIAL_PURCHASED);
	}

	public static boolean getAppWidgetSoundsAndNotificationsPurchased() {
		return isPurchased(PREF_APPWIDGET_SOUNDS_AND_NOTIFICATIONS_PURCHASED);
	}

	private static boolean isPurchased(String key) {
		// Until initialize has run, every getter answers false.
		if (context == null) {
			return false;
		}
		SharedPreferences prefs = getPrefs(context);
		return prefs.getBoolean(key, false) || prefs.getBoolean(PREF_UNLOCK_ALL_PURCHASED, false);
	}

	private static SharedPreferences getPrefs(Context ctx) {
		// The file mode comes from VersionDefinition, so every reader and writer opens the file
		// the same way.
		return ctx.getSharedPreferences(PREFS_NAME, VersionDefinition.SHARED_PREFS_MODE);
	}
}
