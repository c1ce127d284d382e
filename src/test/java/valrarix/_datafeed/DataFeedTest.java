/*
 * Checks two paths through DataFeed. The first path: a retriever class registered for a feed type
 * fetches its string off the main thread, and the parser hands it to every listener on the main
 * looper. The second path: score retrievers are shared per "match_id" and destroyed only when the
 * last subscriber of that match leaves. EchoRetriever and EchoParser write the static thread
 * fields, and the test reads them afterwards. Subscriptions go through SoccerDataFeed, while the
 * test reads DataFeed.retrievers directly to count what is running.
 */
package valrarix._datafeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import syvavo.football.datafeed.SoccerDataFeed;
import syvavo.football.datafeed.score.MatchScore;
import syvavo.football.datafeed.score.ScoreDataListener;
import syvavo.football.datafeed.score.ScoreDataParser;
import syvavo.football.datafeed.score.ScoreDataRetriever;

import valrarix._engine30.AppContext;
import valrarix._syvavo.datafeed.DataFeed.DataFeedServiceListener;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataFeedTest {
	/**
	 * Static because DataFeed.register is given only classes, so the test holds no retriever or
	 * parser instance to ask which thread ran it.
	 */
	static Thread fetchThread;
	static Thread parseThread;

	public static class EchoRetriever extends DataRetriever {
		@Override
		public String getData() {
			fetchThread = Thread.currentThread();
			return "payload";
		}

		@Override
		protected int getFeedType() {
			// Must equal the type passed to register and subscribeFeed, and running(90) counts
			// retrievers by it.
			return 90;
		}

		@Override
		protected long getIntervalMillis() {
			// Sixty seconds, far longer than the test's polling of at most about 5 s (500 × 10
			// ms).
			return 60000;
		}
	}

	public static class EchoParser extends DataParser {
		@Override
		public void parse(String data, ArrayList<DataFeedListener> listeners) {
			parseThread = Thread.currentThread();
			// The cast holds only because a Subscriber is the sole listener on feed 90; any other
			// listener type would throw ClassCastException here.
			for (DataFeedListener listener : listeners) {
				((Subscriber)listener).received.add(data);
			}
		}
	}

	/**
	 * Implements both listener interfaces so one class serves the echo feed and the score feed;
	 * successes counts onSubscriptionSuccess calls.
	 */
	static class Subscriber implements DataFeedServiceListener, ScoreDataListener {
		final ArrayList<String> received = new ArrayList<String>();
		int successes;

		public void onConnected() {}
		public void onSubscriptionSuccess(int feedType, Bundle feedInfo) { successes++; }
		public void onSubscriptionFailure(int feedType, Bundle feedInfo) {}
		public void onUnsubscriptionSuccess(int feedType, Bundle feedInfo) {}
		public void onUnsubscriptionFailure(int feedType, Bundle feedInfo) {}
		public void onScoreDataRetrieved(int result, MatchScore matchScore) {}
	}

	/**
	 * Score subscriptions are keyed by this "match_id" entry in feedInfo.
	 */
	private static Bundle match(int id) {
		Bundle bundle = new Bundle();
		bundle.putInt("match_id", id);
		return bundle;
	}

	/**
	 * For example, with matches 7 and 8 subscribed on feed 5, this returns 2.
	 */
	private static int running(int feedType) {
		int count = 0;
		for (DataRetriever retriever : DataFeed.retrievers) {
			count += (retriever.getFeedType() == feedType) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void parserResultReachesSubscriberOnMainThread() throws Exception {
		AppContext.setContext(RuntimeEnvironment.getApplication());
		DataFeed.register(90, EchoRetriever.class, EchoParser.class);
		Subscriber subscriber = new Subscriber();
		SoccerDataFeed.subscribeFeed(subscriber, 90, null);

		// Each pass idles the main looper so a posted parse can run, then sleeps 10 ms so the
		// fetch thread can work; the loop ends as soon as a string arrives.
		for (int i = 0; i < 500 && subscriber.received.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals("payload", subscriber.received.get(0));
		assertEquals(1, subscriber.successes);
		assertSame(Looper.getMainLooper().getThread(), parseThread);
		assertNotSame(Looper.getMainLooper().getThread(), fetchThread);

		SoccerDataFeed.unsubscribeFeed(subscriber, 90, null);
		assertEquals(0, running(90));
	}

	@Test
	public void oneScoreRetrieverPerMatchUntilItsLastUnsubscribe() {
		AppContext.setContext(RuntimeEnvironment.getApplication());
		DataFeed.register(5, ScoreDataRetriever.class, ScoreDataParser.class);
		Subscriber first = new Subscriber();
		Subscriber second = new Subscriber();
		SoccerDataFeed.subscribeFeed(first, 5, match(7));
		SoccerDataFeed.subscribeFeed(second, 5, match(7));
		SoccerDataFeed.subscribeFeed(first, 5, match(8));
		assertEquals(2, running(5));
		// Taken as match 7's retriever because it was started before match 8's.
		DataRetriever match7 = DataFeed.retrievers.get(0);

		SoccerDataFeed.unsubscribeFeed(first, 5, match(7));
		assertEquals(2, running(5));
		// Still running because the second subscriber has not left match 7.
		assertFalse(match7.destroyed);

		SoccerDataFeed.unsubscribeFeed(second, 5, match(7));
		assertEquals(1, running(5));
		// Match 7's last subscriber has gone, so its retriever is destroyed and removed, leaving
		// only match 8's.
		assertTrue(match7.destroyed);

		SoccerDataFeed.unsubscribeFeed(first, 5, match(8));
		assertEquals(0, running(5));
	}
}
