/*
 * Plain data holder that ScoreDataParser fills from one score document and hands to every
 * ScoreDataListener; toString prints, for example, "Match 1001 (mid-event, 34'): 1 - 0".
 */
package syvavo.football.datafeed.score;

/**
 * One match's score. eventStatus is "pre-event", "mid-event" or "post-event".
 */
public class MatchScore {
	public int matchId;
	public String eventStatus;
	public int homeScore;
	public int awayScore;
	public int minutesElapsed;

	@Override
	public String toString() {
		return "Match " + matchId + " (" + eventStatus + ", " + minutesElapsed + "'): " + homeScore + " - " + awayScore;
	}
}
