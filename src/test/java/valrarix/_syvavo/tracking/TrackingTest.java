package valrarix._syvavo.tracking;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	@Test
	public void firstRunIsTrackedOncePerInstallWhicheverPartRunsFirst() {
		Application app = RuntimeEnvironment.getApplication();
		Tracker tracker = GoogleAnalytics.getInstance(app).newTracker("NULL");
		Tracking.trackFirstRun(app, tracker, true, null);
		Tracking.trackFirstRun(app, tracker, null);
		Tracking.trackFirstRun(app, tracker, true, null);

		assertEquals(1, tracker.getHits().size());
		assertEquals("FIRST_RUN", tracker.getHits().get(0).get("&ec"));
	}

	@Test
	public void dailyUsageIsTrackedAtMostOnceADay() {
		Application app = RuntimeEnvironment.getApplication();
		Tracker tracker = GoogleAnalytics.getInstance(app).newTracker("NULL");
		Tracking.trackDailyUsage(app, tracker, "LWP_INTERACTION", "Daily Wallpapers set", "", 0);
		Tracking.trackDailyUsage(app, tracker, "LWP_INTERACTION", "Daily Wallpapers set", "", 0);
		assertEquals(1, tracker.getHits().size());

		// the day after: the day of the last event, as Tracking keeps it, is yesterday
		app.getSharedPreferences("syvavotracking", Context.MODE_PRIVATE).edit().putString("dailyusageday_app", "20000101").commit();
		Tracking.trackDailyUsage(app, tracker, "LWP_INTERACTION", "Daily Wallpapers set", "", 0);
		assertEquals(2, tracker.getHits().size());
		assertEquals("Daily Wallpapers set", tracker.getHits().get(1).get("&ea"));
	}
}
