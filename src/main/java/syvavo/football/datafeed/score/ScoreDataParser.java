/*
 * Turns one fetched score document into a MatchScore and calls onScoreDataRetrieved on each
 * subscribed score listener, skipping listeners that belong to other feeds.
 */
package syvavo.football.datafeed.score;

import valrarix._datafeed.DataFeedListener;
import valrarix._datafeed.DataParser;
import valrarix._engine30.JsonUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Reads {"match_id": 1001, "event_status": "mid-event", "home_score": 1, "away_score": 0,
 * "minutes_elapsed": 34}; a null or malformed document reaches no listener.
 */
public class ScoreDataParser extends DataParser {
	@Override
	public void parse(String data, ArrayList<DataFeedListener> listeners) {
		JSONObject json = JsonUtils.create(data);
		// Returning here delivers nothing for this fetch, so listeners keep the last score they
		// received.
		if (json == null) {
			return;
		}
		MatchScore score = new MatchScore();
		score.matchId = JsonUtils.getInt(json, "match_id");
		score.eventStatus = JsonUtils.getString(json, "event_status");
		// Missing score and minute fields fall back to 0, so a pre-event document with only
		// match_id and event_status gives 0 - 0 at minute 0.
		score.homeScore = JsonUtils.getInt(json, "home_score", 0);
		score.awayScore = JsonUtils.getInt(json, "away_score", 0);
		score.minutesElapsed = JsonUtils.getInt(json, "minutes_elapsed", 0);
		// Every listener gets the same MatchScore object, so a change one listener makes to it is
		// seen by the listeners after it.
		for (DataFeedListener listener : listeners) {
			if (listener instanceof ScoreDataListener) {
				((ScoreDataListener)listener).onScoreDataRetrieved(0, score);
			}
		}
	}
}
