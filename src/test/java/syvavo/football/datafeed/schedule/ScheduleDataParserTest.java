/*
 * Tests ScheduleDataParser directly: a schedule_data list with clubs_data goes through parse to a
 * ScheduleDataListener, which records how often it was called and the last list it got. The first
 * test checks which matches survive, their order, their team handles and the two strings written
 * to the WallpaperPrefs file. The second checks that unparseable input calls no listener, while an
 * empty object calls it once with no list.
 */
package syvavo.football.datafeed.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import valrarix._datafeed.DataFeedListener;
import valrarix._engine30.AppContext;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScheduleDataParserTest {
	/**
	 * Counts callbacks and keeps only the last list, so a null list after a call shows that the
	 * parser delivered nothing.
	 */
	static class Listener implements ScheduleDataListener {
		int calls;
		ArrayList<MatchSchedule> schedules;

		public void onScheduleDataRetrieved(int errorCode, ArrayList<MatchSchedule> data) {
			calls++;
			schedules = data;
		}
	}

	private static String team(int id, String name, String alignment, int club, String emblem) {
		return "{'id':" + id + ",'name':'" + name + "','alignment':'" + alignment + "','club':{'id':" + club
				+ ",'emblem':{'medium':'" + emblem + "','small':'s.png','mini':'x.png'}}}";
	}

	private static String match(int id, String start, String home, String away) {
		return "{'id':" + id + ",'tournament':{'id':1},'site':{'city':'Dortmund','name':'Stadion'},"
				+ "'start_date_time':'" + start + "','teams':[" + home + "," + away + "]}";
	}

	private static ArrayList<DataFeedListener> listeners(Listener listener) {
		ArrayList<DataFeedListener> listeners = new ArrayList<DataFeedListener>();
		listeners.add(listener);
		return listeners;
	}

	@Test
	public void keepsValidDortmundMatchesByStartTime() {
		AppContext.setContext(RuntimeEnvironment.getApplication());
		String bvb = "Borussia Dortmund";
		// Only matches 1 and 2 have Dortmund and complete, valid data: 3 has no Dortmund team, 4
		// uses a missing.png emblem, 5's away team has only an alignment, and 6's start is not a
		// date.
		String data = "{'clubs_data':{'data':[{'id':2,'handle':'BVB'},{'id':7,'handle':'XXX'},{'id':9,'handle':'TOOLONG'}]},"
				+ "'schedule_data':{'data':["
				+ match(1, "2013-09-01T15:30:00+0200", team(10, bvb, "home", 2, "m.png"), team(11, "Mainz", "away", 7, "m.png")) + ","
				+ match(2, "2013-08-10T15:30:00+0200", team(12, "Augsburg", "home", 8, "m.png"), team(10, bvb, "away", 2, "m.png")) + ","
				+ match(3, "2013-08-01T15:30:00+0200", team(12, "Augsburg", "home", 8, "m.png"), team(11, "Mainz", "away", 7, "m.png")) + ","
				+ match(4, "2013-07-01T15:30:00+0200", team(10, bvb, "home", 2, "missing.png"), team(11, "Mainz", "away", 7, "m.png")) + ","
				+ match(5, "2013-07-02T15:30:00+0200", team(10, bvb, "home", 2, "m.png"), "{'alignment':'away'}") + ","
				+ match(6, "not a date", team(10, bvb, "home", 2, "m.png"), team(11, "Mainz", "away", 7, "m.png"))
				+ "]}}";
		Listener listener = new Listener();

		new ScheduleDataParser().parse(data.replace('\'', '"'), listeners(listener));

		assertEquals(2, listener.schedules.size());
		MatchSchedule first = listener.schedules.get(0);
		// Match 2 starts before match 1, so it comes first even though it is listed second.
		assertEquals(2, first.matchId);
		assertEquals("BVB", first.awayTeam.handle);
		// Club 8 has no clubs_data entry and club 7's entry is XXX, yet the expected handles are
		// FCA and M05.
		assertEquals("FCA", first.homeTeam.handle);
		assertEquals(1, listener.schedules.get(1).matchId);
		assertEquals("M05", listener.schedules.get(1).awayTeam.handle);
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("WallpaperPrefs", 0);
		// The success time is stored as a GMT string in the HTTP date form, and the raw clubs
		// response is kept; the retriever test reads that response back as a cache.
		assertTrue(prefs.getString("schedule_last_success", "").matches("\\w{3}, \\d{2} \\w{3} \\d{4} \\d{2}:\\d{2}:\\d{2} GMT"));
		assertTrue(prefs.getString("clubs_last_response", "").contains("BVB"));
	}

	@Test
	public void noDataReachesNoListenerAndNoScheduleGivesNull() {
		AppContext.setContext(RuntimeEnvironment.getApplication());
		Listener listener = new Listener();
		ScheduleDataParser parser = new ScheduleDataParser();

		parser.parse(null, listeners(listener));
		// Null and non-JSON input both stop before any listener is reached.
		parser.parse("<html>", listeners(listener));
		assertEquals(0, listener.calls);

		parser.parse("{}", listeners(listener));
		assertEquals(1, listener.calls);
		assertNull(listener.schedules);
	}
}
