/*
 * Callback that a subscriber of the score feed implements; the parser calls it on the main thread
 * once per successful fetch.
 */
package syvavo.football.datafeed.score;

import valrarix._datafeed.DataFeedListener;

public interface ScoreDataListener extends DataFeedListener {
	/** result is always 0 from ScoreDataParser. */
	void onScoreDataRetrieved(int result, MatchScore matchScore);
}
