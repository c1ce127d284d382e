/*
 * Maps the launch-mode extra to a title and text string pair and shows them in the tutorial
 * layout.
 */
package syvavo.football;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import syvavo.dortmund.R;

/**
 * Shows one how-to, named by the int extra "tutorialactivitylaunchmode": 1 clock widget, 3 search
 * bar, 4 stadium sounds.
 */
public class TutorialActivity extends Activity {

	public static final String INTENT_EXTRA_LAUNCH_MODE = "tutorialactivitylaunchmode";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final int title;
		final int text;
		// A missing extra reads as 0 and, like 2 or any unknown value, takes the default branch.
		switch (getIntent().getIntExtra(INTENT_EXTRA_LAUNCH_MODE, 0)) {
		case 1:
			title = R.string.tutorial_clock_widget_title;
			text = R.string.tutorial_clock_widget_text;
			break;
		case 3:
			title = R.string.tutorial_searchbar_title;
			text = R.string.tutorial_searchbar_text;
			break;
		case 4:
			title = R.string.tutorial_soundfx_title;
			text = R.string.tutorial_soundfx_text;
			break;
		default:
			finish();
			// The return is required: without it the final title and text would be used
			// unassigned, and the layout would be set on a finishing activity.
			return;
		}

		setContentView(R.layout.tutorial);
		((TextView) findViewById(R.id.tutorial_title)).setText(title);
		((TextView) findViewById(R.id.tutorial_text)).setText(text);
	}
}
