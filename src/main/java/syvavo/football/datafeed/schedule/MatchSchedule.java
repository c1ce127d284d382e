/*
 * Holds one scheduled match: tournament and match ids, venue, start time, and a home and an away
 * MatchTeam. The parser fills the public fields directly and keeps only instances that pass
 * isValid. It then sorts them by start time through compareTo, and toString gives a log line that
 * tolerates nulls.
 */
package syvavo.football.datafeed.schedule;

import java.util.Date;

public class MatchSchedule implements Comparable<MatchSchedule> {
	public int tournamentId;
	public int matchId;
	public String city;
	public String stadium;
	public Date startTime;
	public MatchTeam awayTeam;
	public MatchTeam homeTeam;
	
	/**
	 * Both teams are created up front so the parser and isValid can write and read their fields
	 * without null checks.
	 */
	public MatchSchedule() {
		awayTeam = new MatchTeam(); 
		homeTeam = new MatchTeam(); 
	}
	
	/**
	 * A match is valid only when no id equals -1, each team name and emblem string is non-null, no
	 * emblem contains the text "missing", and a start time is set; handle, city and stadium are
	 * not checked.
	 */
	public boolean isValid() {
		return ((-1 != tournamentId) &&
				(-1 != matchId) &&
				(-1 != homeTeam.clubId) &&
				(-1 != homeTeam.teamId) &&
				(null != homeTeam.name) &&
				(null != homeTeam.emblemMedium) &&
				(!homeTeam.emblemMedium.contains("missing")) &&
				(null != homeTeam.emblemSmall) &&
				(!homeTeam.emblemSmall.contains("missing")) &&
				(null != homeTeam.emblemMini) &&
				(!homeTeam.emblemMini.contains("missing")) &&
				(-1 != awayTeam.clubId) &&
				(-1 != awayTeam.teamId) &&
				(null != awayTeam.name)  &&
				(null != awayTeam.emblemMedium) &&
				(!awayTeam.emblemMedium.contains("missing")) &&
				(null != awayTeam.emblemSmall) &&
				(!awayTeam.emblemSmall.contains("missing")) &&
				(null != awayTeam.emblemMini) &&
				(!awayTeam.emblemMini.contains("missing")) &&
				(null != startTime));
	}
	
	public String toString() {
		String s = (null != startTime ? startTime.toString() : "<startTime null>");
		s += ": ";
		s += "Tournament " + tournamentId + ", Match " + matchId + ": ";
		s += ((null != awayTeam.handle) ? awayTeam.handle : "<awayTeam.handle null>") +
				" [" + awayTeam.clubId + ":" + awayTeam.teamId + "] @ ";
		s += ((null != homeTeam.handle) ? homeTeam.handle : "<homeTeam.handle null>") +
				" [" + homeTeam.clubId + ":" + homeTeam.teamId + "]"; 
		s += " (" + ((null != stadium) ? stadium : "<stadium null>") + ", " + 
				((null != city) ? city : "<city null>") + ")";
		return s;
	}

	/**
	 * Orders by start time, earliest first. A null start time sorts after a set one and two nulls
	 * compare equal. A null argument yields -1, and so does an argument with a null start when
	 * this one is set.
	 */
	@Override
	public int compareTo(MatchSchedule another) {
		int order = -1;
		
		if (null != another) {
			if (null == startTime && null == another.startTime) {
				order = 0;
			} else if (null == startTime) {
				order = 1;
			} else if (null != another.startTime) {
				long start = startTime.getTime();
				long anotherStart = another.startTime.getTime();
				order = (start < anotherStart) ? -1 : (start > anotherStart) ? 1 : 0;
			}
		}
		
		return order;
	}

	public class MatchTeam {
		public int clubId;
		public int teamId;
		public String name;
		public String handle;
		public String emblemMedium;
		public String emblemSmall;
		public String emblemMini;

		public MatchTeam() {
			
		}
		
		public String getIconFilename() {
			return (-1 != clubId) ? "icon_" + clubId : null;
		}
	}
}
