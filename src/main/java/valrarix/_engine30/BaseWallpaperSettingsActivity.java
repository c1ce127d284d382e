/*
 * Shared base for preference screens; it sets AppContext before subclasses build their preferences
 * and exposes the preference manager's preferences.
 */
package valrarix._engine30;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Base of the wallpaper settings screen and the widget configuration screens.
 */
public abstract class BaseWallpaperSettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses look resources up through AppContext right after this call.
		AppContext.setContext(this);
	}

	/** The preferences this screen's settings are kept in. */
	protected SharedPreferences getGlobalPrefs() {
		// Returns the file that getPreferenceManager is set to, which is the package's default
		// preferences unless a subclass changes its name.
		return getPreferenceManager().getSharedPreferences();
	}
}
