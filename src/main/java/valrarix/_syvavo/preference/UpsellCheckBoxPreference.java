package valrarix._syvavo.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * A check box that can appear disabled (for a feature not bought yet). While it does, a click goes
 * to its OnDisabledPreferenceClickListener instead of toggling it.
 */
public class UpsellCheckBoxPreference extends CheckBoxPreference {

	private boolean appearDisabled = false;
	private OnDisabledPreferenceClickListener onDisabledPreferenceClickListener;

	public UpsellCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAppearDisabled(boolean appearDisabled) {
		this.appearDisabled = appearDisabled;
		notifyChanged();
	}

	public void setOnDisabledPreferenceClickListener(OnDisabledPreferenceClickListener listener) {
		onDisabledPreferenceClickListener = listener;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		view.setAlpha(appearDisabled ? 0.4f : 1f);
	}

	@Override
	protected void onClick() {
		if (appearDisabled) {
			if (onDisabledPreferenceClickListener != null) {
				onDisabledPreferenceClickListener.onDisabledPreferenceClick(this);
			}
		} else {
			super.onClick();
		}
	}
}
