/*
 * Turns the combined JSON built by ScheduleDataRetriever into a sorted list of matches and hands
 * it to each ScheduleDataListener. The clubs section is read first, so its id-to-handle map in
 * clubHandles is ready when team handles are resolved in the schedule section. Each section that
 * parses is cached with a backdated timestamp in the "WallpaperPrefs" preferences. The retriever
 * reads that timestamp back for its next conditional request.
 */
package syvavo.football.datafeed.schedule;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import syvavo.football.VersionDefinition;
import syvavo.football.appwidget.clock.TeamInfo;
import syvavo.football.datafeed.SoccerDataFeed;

import valrarix._datafeed.DataFeedListener;
import valrarix._datafeed.DataParser;
import valrarix._engine30.AppContext;
import valrarix._engine30.JsonUtils;
import valrarix._engine30.SysLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleDataParser extends DataParser {

	private static final String MATCH_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";
	private static final DateFormat MATCH_DATE_FORMAT = new SimpleDateFormat(MATCH_DATE_PATTERN, Locale.US);
	/**
	 * Maps club id to short handle; parseClubData rebuilds it on each parse and parseScheduleData
	 * reads it.
	 */
	final SparseArray<String> clubHandles = new SparseArray<String>();
	private static final String BORUSSIA_DORTMUND_TEAM_NAME = "Borussia Dortmund";
	
	@Override
	public void parse(String data, ArrayList<DataFeedListener> listeners) {
		if (null != data) {
			SysLog.writeV("SCHEDULE: Parsing Data: [ " + data.length() + " ]");
			SysLog.writeV("SCHEDULE: Parsing Data: " + data);
		}
		
		JSONObject jData;
		try {
			// Input that cannot be parsed as a JSON object ends the parse without notifying any
			// listener.
			jData = new JSONObject(data);
		} catch (Exception e) {
			SysLog.writeW("SCHEDULE (parse): " + e.getMessage());
			return;
		}
		
		JSONObject joClubData = JsonUtils.getJSONObject(jData, ScheduleDataRetriever.CLUBS_DATA_JSON_KEY);
		parseClubData(joClubData);
		
		JSONObject joScheduleData = JsonUtils.getJSONObject(jData, ScheduleDataRetriever.SCHEDULE_DATA_JSON_KEY);
		ArrayList<MatchSchedule> schedules = parseScheduleData(joScheduleData);
		
		// Each ScheduleDataListener gets error code 0 and the same list, which is null when the
		// schedule section held no data array.
		if (null != listeners) {
			for (DataFeedListener listener : listeners) {
				if (null != listener) {
					if (listener instanceof ScheduleDataListener) {
						((ScheduleDataListener)listener).onScheduleDataRetrieved(0, schedules);
					}
				}
			}
		}
	}
	
	private void parseClubData(JSONObject jClubData) {
		// Cleared first so handles from an earlier response never carry over into this one.
		clubHandles.clear();
		
		JSONArray joClubsData = JsonUtils.getJSONArray(jClubData, "data");
		
		if (null != joClubsData) {
			int numClubs = joClubsData.length();
			for (int i = 0; i < numClubs; ++i) {
				JSONObject joClub = JsonUtils.getArrayJSONObject(joClubsData, i);
				if (null != joClub) {
					int clubId = JsonUtils.getInt(joClub, "id", -1);
					String handle = JsonUtils.getString(joClub, "handle", null);
					JsonUtils.getString(joClub, "name", null);
					// Only non-empty handles of at most five characters with a real id, other than
					// "XXX", are kept; clubs left out here fall back to TeamInfo later.
					if (!TextUtils.isEmpty(handle) && (-1 != clubId) && !TextUtils.equals(handle, "XXX") && 
							(handle.length() <= 5)) {
						clubHandles.put(clubId, handle);
					}
				}
			}
		}

		// The response is cached only when at least one handle was kept, so an empty or fully
		// filtered clubs list leaves the previous cache in place.
		if (clubHandles.size() > 0) {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			// Backdating by two minutes makes the stored time a little earlier than now; the
			// retriever sends it as If-Modified-Since, with the "+00:00" suffix stripped from the
			// formatted text.
			cal.add(Calendar.MINUTE, -2);
	
			String timestamp = SoccerDataFeed.IF_MODIFIED_SINCE_FORMAT.format(cal.getTime()).replace("+00:00", "");
			SysLog.writeV("SCHEDULE: CLUB: Timestamp: " + timestamp);
			
			SharedPreferences prefs = AppContext.getContext().getSharedPreferences(
					"WallpaperPrefs", VersionDefinition.SHARED_PREFS_MODE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(ScheduleDataRetriever.CLUBS_LAST_RESPONSE_KEY, jClubData.toString());
			editor.putString(ScheduleDataRetriever.CLUBS_LAST_SUCCESS_KEY, timestamp);
			editor.commit();
		}
	}

	private ArrayList<MatchSchedule> parseScheduleData(JSONObject jScheduleData) {
		ArrayList<MatchSchedule> schedules = null;
		
		JSONArray joMatchData = JsonUtils.getJSONArray(jScheduleData, "data");
		if (null != joMatchData) {
			// The list exists only when a data array was found; otherwise null is returned and
			// nothing is cached or sorted.
			schedules = new ArrayList<MatchSchedule>();
			int numMatches = joMatchData.length();
			for (int matchIndex = 0; matchIndex < numMatches; ++matchIndex) {
				MatchSchedule match = new MatchSchedule();
				
				JSONObject joMatch = JsonUtils.getArrayJSONObject(joMatchData, matchIndex);
				JSONObject joTournament = JsonUtils.getJSONObject(joMatch, "tournament");
				// Without a tournament object, tournamentId stays at its int default of 0 rather
				// than -1.
				if (null != joTournament) {
					match.tournamentId = JsonUtils.getInt(joTournament, "id", -1);
				}
				match.matchId = JsonUtils.getInt(joMatch, "id", -1);
				JSONObject joStadium = JsonUtils.getJSONObject(joMatch, "site");
				if (null != joStadium) {
					match.city = JsonUtils.getString(joStadium, "city", null);
					match.stadium = JsonUtils.getString(joStadium, "name");
				}
				
				String start = JsonUtils.getString(joMatch, "start_date_time", null);
				if (null != start) {
					try {
						match.startTime = MATCH_DATE_FORMAT.parse(start);
					} catch (ParseException pe) {
						SysLog.writeW("SCHEDULE (parse invalid date): " + pe.getMessage());
						// A start text that fails to parse drops the whole match; a missing one
						// leaves startTime null, which isValid then rejects.
						continue;
					}
				}
				
				JSONArray joTeamData = JsonUtils.getJSONArray(joMatch, "teams");
				if (null != joTeamData) {
					int numTeams = joTeamData.length();
					for (int teamIndex = 0; teamIndex < numTeams; ++teamIndex) {
						JSONObject joTeam = JsonUtils.getArrayJSONObject(joTeamData, teamIndex, null);
						if (null != joTeam) {
							JSONObject joClub = JsonUtils.getJSONObject(joTeam, "club");
							int teamId = JsonUtils.getInt(joTeam, "id");
							String name = JsonUtils.getString(joTeam, "name", null);
							int clubId = -1;
							String handle = null;
							String emblemMedium = null;
							String emblemSmall = null;
							String emblemMini = null;
							if (null != joClub) {
								clubId = JsonUtils.getInt(joClub, "id", -1);
								if (-1 != clubId) {
									// The handle comes from this response's clubs map and falls
									// back to TeamInfo when the club was absent or filtered out.
									handle = clubHandles.get(clubId);
									if (null == handle) {
										handle = TeamInfo.getClubHandle(clubId);
									}
								}
								JSONObject joEmblems = JsonUtils.getJSONObject(joClub, "emblem");
								if (null != joEmblems) {
									emblemMedium = JsonUtils.getString(joEmblems, "medium", null);
									emblemSmall = JsonUtils.getString(joEmblems, "small", null);
									emblemMini = JsonUtils.getString(joEmblems, "mini", null);
								}
							}
							String alignment = JsonUtils.getString(joTeam, "alignment", null);
							// Teams are placed by alignment. Entries that are neither "home" nor
							// "away" are ignored, and a later entry with the same alignment
							// overwrites an earlier one.
							if (TextUtils.equals("home", alignment)) {
								match.homeTeam.clubId = clubId;
								match.homeTeam.teamId = teamId;
								match.homeTeam.name = name;
								match.homeTeam.handle = handle;
								match.homeTeam.emblemMedium = emblemMedium;
								match.homeTeam.emblemSmall = emblemSmall;
								match.homeTeam.emblemMini = emblemMini;
							} else if (TextUtils.equals("away", alignment)) {
								match.awayTeam.clubId = clubId;
								match.awayTeam.teamId = teamId;
								match.awayTeam.name = name;
								match.awayTeam.handle = handle;
								match.awayTeam.emblemMedium = emblemMedium;
								match.awayTeam.emblemSmall = emblemSmall;
								match.awayTeam.emblemMini = emblemMini;
							}
						}
					}
				}
				if (match.isValid()) {
					// Valid matches are kept only when either side's name equals the fixed
					// team-name constant; others are dropped without a log line.
					if (TextUtils.equals(BORUSSIA_DORTMUND_TEAM_NAME, match.homeTeam.name) ||
							TextUtils.equals(BORUSSIA_DORTMUND_TEAM_NAME, match.awayTeam.name)) {
						schedules.add(match);
					}
				} else {
					SysLog.writeW("SCHEDULE: Invalid Match");
					SysLog.writeW("SCHEDULE: " + match.toString());
				}
			}
			
			// Create last-success timestamp
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			cal.add(Calendar.MINUTE, -2);
			String timestamp = SoccerDataFeed.IF_MODIFIED_SINCE_FORMAT.format(cal.getTime()).replace("+00:00", "");
			
			SharedPreferences prefs = AppContext.getContext().getSharedPreferences(
					"WallpaperPrefs", VersionDefinition.SHARED_PREFS_MODE);
			SharedPreferences.Editor editor = prefs.edit();
			// The raw schedule section and its timestamp are cached whenever a data array was
			// found, even if no match survived the filters.
			editor.putString(ScheduleDataRetriever.SCHEDULE_LAST_RESPONSE_KEY, jScheduleData.toString());
			editor.putString(ScheduleDataRetriever.SCHEDULE_LAST_SUCCESS_KEY, timestamp);
			editor.commit();
			
			// Sorting runs after filtering, so each entry has a start time and the list ends up
			// earliest first.
			Collections.sort(schedules);
		}
		
		return schedules;
	}
}
