package syvavo.football.datafeed.news;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import valrarix._engine30.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsDataRetrieverTest {
	/** Subscribed with feedInfo, as DataFeed does. */
	static class Subscribed extends NewsDataRetriever {
		Subscribed(Bundle subscription) {
			feedInfo = subscription;
		}
	}

	private static Bundle team(String name) {
		Bundle bundle = new Bundle();
		bundle.putString("team", name);
		return bundle;
	}

	@Test
	public void feedMatchesSameTypeAndTeam() {
		AppContext.setContext(RuntimeEnvironment.getApplication());
		Subscribed nba = new Subscribed(team("nba"));
		Subscribed none = new Subscribed(null);
		Subscribed noTeam = new Subscribed(new Bundle());

		assertTrue(nba.doesFeedMatch(3, team("nba")));
		assertFalse(nba.doesFeedMatch(4, team("nba")));
		assertFalse(nba.doesFeedMatch(3, team("bvb")));
		assertFalse(nba.doesFeedMatch(3, new Bundle()));
		assertFalse(nba.doesFeedMatch(3, null));
		assertTrue(none.doesFeedMatch(3, null));
		assertTrue(noTeam.doesFeedMatch(3, new Bundle()));

		nba.destroy();
		none.destroy();
		noTeam.destroy();
	}
}
