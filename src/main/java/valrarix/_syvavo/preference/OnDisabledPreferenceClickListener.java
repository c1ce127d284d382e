package valrarix._syvavo.preference;

import android.preference.Preference;

/** Told of a click on a preference that appears disabled. */
public interface OnDisabledPreferenceClickListener {
	void onDisabledPreferenceClick(Preference p);
}
