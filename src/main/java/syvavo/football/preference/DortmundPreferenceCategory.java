/*
 * Preference category header that collapses to nothing when it has no title, and otherwise uses
 * the app's category layout with a yellow title.
 */
package syvavo.football.preference;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceCategory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import syvavo.dortmund.R;

public class DortmundPreferenceCategory extends PreferenceCategory {

	public DortmundPreferenceCategory(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public DortmundPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DortmundPreferenceCategory(Context context) {
		super(context);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View view;
		if (TextUtils.isEmpty(getTitle())) {
			// An empty plain View stands in for the header, so an untitled category shows no
			// header row.
			view = new View(getContext());
		} else {
			// This must come before super.onCreateView, which inflates whatever layout resource is
			// set at that point.
			setLayoutResource(R.layout.preference_category);
			view = super.onCreateView(parent);
			setTitleColor(view);
		}
		return view;
	}

	private void setTitleColor(View view) {
		// The layout must contain android.R.id.title, or findViewById returns null and
		// setTextColor throws.
		TextView titleTextView = (TextView) view.findViewById(android.R.id.title);
		titleTextView.setTextColor(Color.YELLOW);
	}

}
