package syvavo.football;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syvavo.dortmund.R;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

	private static String shownText(int mode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class)
				.putExtra("tutorialactivitylaunchmode", mode);
		TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
		return ((TextView) activity.findViewById(R.id.tutorial_text)).getText().toString();
	}

	@Test
	public void showsTheHowToItsModeNames() {
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tutorial_clock_widget_text), shownText(1));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tutorial_searchbar_text), shownText(3));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tutorial_soundfx_text), shownText(4));
	}
}
