/*
 * Builds the help screen and checks its texts, that the upgrade button is hidden, and that "set
 * for me" starts the live wallpaper picker for this app's WallpaperService.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HowToActivityTest {

	@Test
	public void showsTextsAndSetForMeAsksForThisAppsWallpaperService() {
		Application app = RuntimeEnvironment.getApplication();
		// The live wallpaper feature is reported as present before the activity is created.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER, true);
		HowToActivity activity = Robolectric.buildActivity(HowToActivity.class).setup().get();

		// The paid description text is expected, which goes with the upgrade button being gone.
		assertEquals(app.getString(R.string.howto_text1_paid),
				((TextView) activity.findViewById(R.id.howto_description)).getText().toString());
		Button takeMe = (Button) activity.findViewById(R.id.button_takeme);
		assertEquals(app.getString(R.string.howto_setforme), takeMe.getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.button_upgrade).getVisibility());

		takeMe.performClick();
		// The click starts an activity rather than returning a result, so the next started intent
		// is the one to inspect.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, started.getAction());
		// The picker receives the wallpaper service's full component name as the extra it
		// preselects.
		assertEquals(new ComponentName("syvavo.dortmund", "syvavo.football.wallpaper.WallpaperService"),
				started.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
	}
}
