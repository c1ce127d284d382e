package syvavo.football;

import android.content.Context;
import android.util.Log;

/**
 * Build-wide settings of this version of the app.
 */
public class VersionDefinition {
	/** How much the market library logs (an android.util.Log priority). */
	public static final int MARKET_LOG_LEVEL = Log.WARN;

	/** The mode every SharedPreferences file of the app is opened with. */
	public static final int SHARED_PREFS_MODE = Context.MODE_PRIVATE;
}
