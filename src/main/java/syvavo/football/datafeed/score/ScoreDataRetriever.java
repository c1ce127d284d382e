/*
 * Fetches the score document of one match over HTTPS once a minute and returns the body, which
 * DataRetriever passes to ScoreDataParser; DataFeed keeps one instance per distinct match_id.
 */
package syvavo.football.datafeed.score;

import android.os.Bundle;

import valrarix._datafeed.DataRetriever;
import valrarix._engine30.SysLog;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Feed 5: one match's score, every minute, from https://score.feeds.example/api/matches/<id>/score.
 * Each subscribed "match_id" (int) gets its own retriever.
 */
public class ScoreDataRetriever extends DataRetriever {
	/**
	 * One minute converted to milliseconds, that is 60000; DataRetriever.update waits this long
	 * between fetch starts.
	 */
	static final long INTERVAL_MILLIS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);

	@Override
	protected int getFeedType() {
		return 5;
	}

	@Override
	protected long getIntervalMillis() {
		return INTERVAL_MILLIS;
	}

	@Override
	public boolean doesFeedMatch(int feedType, Bundle feedInfo) {
		// Two subscriptions share a retriever only when both name the same match; Bundles without
		// match_id both yield -1 and so match each other.
		return (feedType == getFeedType()) && (getMatchId(feedInfo) == getMatchId(this.feedInfo));
	}

	private static int getMatchId(Bundle feedInfo) {
		return (feedInfo != null) ? feedInfo.getInt("match_id", -1) : -1;
	}

	@Override
	public String getData() {
		try {
			// The multi-argument URI constructor quotes characters that are not legal in a path,
			// and port -1 keeps the scheme's default port.
			URI uri = new URI("https", null, "score.feeds.example", -1,
					"/api/matches/" + getMatchId(feedInfo) + "/score", null, null);
			HttpGet get = new HttpGet(uri);
			get.addHeader("Accept", "application/json");
			// BasicResponseHandler returns the body as a string and throws for status codes of 300
			// and above, so such replies end in the catch below.
			return new DefaultHttpClient().execute(get, new BasicResponseHandler());
		} catch (Exception e) {
			SysLog.writeW("SCORE: Retrieval Error: " + e.getMessage());
			// Returning null makes ScoreDataParser deliver nothing, and the flag makes
			// DataRetriever log a network error for this fetch.
			setNetworkError(true);
			return null;
		}
	}
}
