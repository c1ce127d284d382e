package valrarix._syvavo.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.analytics.Tracker;
import com.syvavo.ads.InAppAction;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Analytics calls of every part of the app: hits go to the given Google Analytics tracker (a null
 * tracker sends nothing). The first-run event goes out once per install, each daily-usage event at
 * most once a calendar day; both rules are kept in the "syvavotracking" preferences, as is the user id.
 */
public class Tracking {
	private static final String PREFS_NAME = "syvavotracking";
	private static final String PREF_FIRST_RUN_TRACKED = "firstruntracked";
	private static final String PREF_DAILY_USAGE_DAY = "dailyusageday_";
	private static final String PREF_USER_ID = "syvavouserid";

	private static String syvavoSecret = null;

	/** Keeps the app's secret for the Syvavo back-end calls. */
	public static void initializeSyvavoSecret(String secret) {
		syvavoSecret = secret;
	}

	/** Hands the icon for ads notifications to the ads SDK. */
	public static void initializeAds(Context context, int notificationIconResId) {
		InAppAction.initialize(context, notificationIconResId);
	}

	/** A random id made on first use and kept for the install. */
	public static synchronized String getSyvavoUserID(Context context) {
		SharedPreferences prefs = getPrefs(context);
		String id = prefs.getString(PREF_USER_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(PREF_USER_ID, id).commit();
		}
		return id;
	}

	public static void trackFirstRun(Context context, Tracker tracker, String label) {
		trackFirstRun(context, tracker, false, label);
	}

	/** Sends the "First Run" event once per install, from whichever part (app or app widget) runs first. */
	public static synchronized void trackFirstRun(Context context, Tracker tracker, boolean appWidget, String label) {
		SharedPreferences prefs = getPrefs(context);
		if (tracker == null || prefs.getBoolean(PREF_FIRST_RUN_TRACKED, false)) {
			return;
		}
		prefs.edit().putBoolean(PREF_FIRST_RUN_TRACKED, true).commit();
		trackEvent(tracker, "FIRST_RUN", appWidget ? "First Run AppWidget" : "First Run", label, 0L);
	}

	public static void trackDailyUsage(Context context, Tracker tracker, String category, String action, String label, long value) {
		trackDailyUsage(context, tracker, false, category, action, label, value);
	}

	/**
	 * Sends the event at most once a calendar day; app widgets and the app are counted apart. Empty
	 * category and action stand for the plain daily-usage event.
	 */
	public static synchronized void trackDailyUsage(Context context, Tracker tracker, boolean appWidget, String category, String action, String label, long value) {
		String key = PREF_DAILY_USAGE_DAY + (appWidget ? "appwidget" : "app");
		String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		SharedPreferences prefs = getPrefs(context);
		if (tracker == null || today.equals(prefs.getString(key, null))) {
			return;
		}
		prefs.edit().putString(key, today).commit();
		trackEvent(tracker, TextUtils.isEmpty(category) ? "DAILY_USAGE" : category,
				TextUtils.isEmpty(action) ? (appWidget ? "Daily AppWidget Usage" : "Daily Usage") : action, label, value);
	}

	public static void trackView(Tracker tracker, String screenName) {
		Map<String, String> hit = hit("screenview");
		hit.put("&cd", screenName);
		send(tracker, hit);
	}

	public static void trackEvent(Tracker tracker, String category, String action, String label, long value) {
		Map<String, String> hit = hit("event");
		hit.put("&ec", category);
		hit.put("&ea", action);
		if (!TextUtils.isEmpty(label)) {
			hit.put("&el", label);
		}
		hit.put("&ev", Long.toString(value));
		send(tracker, hit);
	}

	public static void trackTiming(Tracker tracker, String category, long intervalMs, String name, String label) {
		Map<String, String> hit = hit("timing");
		hit.put("&utc", category);
		hit.put("&utt", Long.toString(intervalMs));
		hit.put("&utv", name);
		hit.put("&utl", label);
		send(tracker, hit);
	}

	private static Map<String, String> hit(String type) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("&t", type);
		return hit;
	}

	private static void send(Tracker tracker, Map<String, String> hit) {
		if (tracker != null) {
			tracker.send(hit);
		}
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
