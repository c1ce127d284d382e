/*
 * Runs ScheduleDataRetriever and ScheduleDataParser twice against StandInServer, with a
 * ClockAppWidgetService as the listener whose schedule is read back. The first fetch gets the
 * schedule file and names club 7 from the clubs response cached in WallpaperPrefs. The second gets
 * only that cached clubs data, and parsing it must leave the clock's earlier schedule in place.
 */
package syvavo.football.datafeed.schedule;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import syvavo.football.appwidget.clock.ClockAppWidgetService;

import standin.StandInServer;

import valrarix._datafeed.DataFeedListener;
import valrarix._engine30.AppContext;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The schedule feed when the server has nothing new: cached clubs, and the clock keeps its schedule. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleDataRetrieverTest {

	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	private static String team(int club, String name, String alignment) {
		return "{'id':" + (club + 100) + ",'name':'" + name + "','alignment':'" + alignment + "','club':{'id':" + club
				+ ",'emblem':{'medium':'m.png','small':'s.png','mini':'x.png'}}}";
	}

	@Test
	public void notModifiedKeepsTheLastScheduleWithCachedClubHandles() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppContext.setContext(app);
		// The cached clubs response gives club 7 the handle MAI, which the first parse uses for
		// the away team.
		app.getSharedPreferences("WallpaperPrefs", 0).edit().putString("clubs_last_response", "{\"data\":[{\"id\":7,\"handle\":\"MAI\"}]}").commit();
		// The file's path matches the request path the retriever uses for club 2's schedule.
		File schedule = new File(data.getRoot(), "api/clubs/2/current_seasons/schedule");
		schedule.getParentFile().mkdirs();
		Files.write(schedule.toPath(), ("{'data':[{'id':9,'tournament':{'id':1},'start_date_time':'2030-08-10T15:30:00+0200','teams':["
				+ team(2, "Borussia Dortmund", "home") + "," + team(7, "Mainz", "away") + "]}]}").replace('\'', '"').getBytes("UTF-8"));
		// The file is dated a day back; the second request then gets no new schedule, as the
		// second result asserted below shows.
		schedule.setLastModified(System.currentTimeMillis() - 24 * 3600000L);
		ClockAppWidgetService clock = Robolectric.buildService(ClockAppWidgetService.class).get();
		ArrayList<DataFeedListener> listeners = new ArrayList<DataFeedListener>();
		listeners.add(clock);
		ScheduleDataRetriever retriever = new ScheduleDataRetriever();
		ScheduleDataParser parser = new ScheduleDataParser();
		StandInServer server = StandInServer.start(data.getRoot());
		try {
			parser.parse(retriever.getData(), listeners);
			assertEquals("MAI", clock.getMatchSchedules().get(0).awayTeam.handle);

			String data = retriever.getData();
			// With nothing new, the retriever returns only the cached clubs wrapped as clubs_data,
			// with no schedule_data.
			assertEquals("{\"clubs_data\":{\"data\":[{\"id\":7,\"handle\":\"MAI\"}]}}", data);
			parser.parse(data, listeners);
			// Match 9 is still on the clock after the second parse, so the clubs-only data leaves
			// the earlier schedule in place.
			assertEquals(9, clock.getMatchSchedules().get(0).matchId);
		} finally {
			server.stop();
		}
	}
}
