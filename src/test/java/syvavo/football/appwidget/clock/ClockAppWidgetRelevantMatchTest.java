/*
 * Checks which match ClockAppWidget treats as relevant, given a last match that has started and a
 * next one still to come. shown fills the service's schedule list with at most one of each, builds
 * a widget for id 5, and runs one update at the fixed time NOW. Async tasks run at once on the
 * calling thread.
 */
package syvavo.football.appwidget.clock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import syvavo.football.datafeed.SoccerDataFeed;
import syvavo.football.datafeed.schedule.MatchSchedule;

import valrarix._engine30.AppContext;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Which of the last and the next match the clock shows. */
@RunWith(RobolectricTestRunner.class)
public class ClockAppWidgetRelevantMatchTest {
	/**
	 * NOW is a fixed instant in milliseconds, so the results do not depend on the wall clock.
	 */
	private static final long NOW = 1700000000000L, MIN = 60000L, HOUR = 60 * MIN, DAY = 24 * HOUR;

	private final ClockAppWidgetService service = Robolectric.buildService(ClockAppWidgetService.class).get();

	@After
	public void tearDown() {
		shadowOf(Looper.getMainLooper()).idle();
		// Idles first, so work posted by the update has run before widget 5's feed is
		// unsubscribed.
		SoccerDataFeed.unsubscribeFeed(service, 5, null);
	}

	private static MatchSchedule match(int id, long start) {
		MatchSchedule match = new MatchSchedule();
		match.matchId = id;
		match.startTime = new Date(start);
		match.homeTeam.clubId = 2;
		match.awayTeam.clubId = 7;
		return match;
	}

	/** The id of the match shown, given when the last one started and when the next one starts (0: none). */
	private int shown(long lastStartedAgo, long nextIn) {
		AppContext.setContext(RuntimeEnvironment.getApplication());
		// Async tasks run synchronously inside update, so relevantMatchSchedule is already set
		// when update returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// One service instance serves every call in a test, so the list is emptied first.
		service.matchSchedules.clear();
		if (lastStartedAgo != 0) {
			service.matchSchedules.add(match(1, NOW - lastStartedAgo));
		}
		if (nextIn != 0) {
			service.matchSchedules.add(match(2, NOW + nextIn));
		}
		ClockAppWidget widget = new ClockAppWidget(5, null);
		widget.setScheduleUpdated();
		widget.update(service, NOW);
		return widget.relevantMatchSchedule.matchId;
	}

	@Test
	public void lastMatchUntilTwelveHoursOrHalfAnHourBeforeTheNext() {
		// The last match started 3 hours ago and the next is two days off, so the last is kept.
		assertEquals(1, shown(3 * HOUR, 2 * DAY));
		// The next match starts in 20 minutes, within half an hour, so it is shown even though the
		// last began only 3 hours ago.
		assertEquals(2, shown(3 * HOUR, 20 * MIN));
		// 13 hours since the last match is more than twelve, so the next is shown even two days
		// ahead.
		assertEquals(2, shown(13 * HOUR, 2 * DAY));
		// With only one match on the list, that match is shown, however old or far ahead it is.
		assertEquals(1, shown(2 * DAY, 0));
		assertEquals(2, shown(0, 2 * DAY));
	}
}
