/*
 * Fetches the clubs list and the club schedule over HTTPS and packs both bodies into one JSON
 * object keyed for ScheduleDataParser. Each request sends If-Modified-Since with the timestamp the
 * parser last stored. On 304 or error the clubs call falls back to its cached body. The schedule
 * call adds no section on 304 and aborts the whole fetch on error, and getIntervalMillis sets the
 * refresh period to one day.
 */
package syvavo.football.datafeed.schedule;

import android.content.SharedPreferences;

import syvavo.football.VersionDefinition;

import valrarix._datafeed.DataRetriever;
import valrarix._engine30.JsonUtils;
import valrarix._engine30.SysLog;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ScheduleDataRetriever extends DataRetriever {
	/**
	 * Keys shared with ScheduleDataParser: the two *_DATA_JSON_KEY names tag sections of the
	 * combined JSON, and the others name entries in the "WallpaperPrefs" preferences.
	 */
	static final String CLUBS_DATA_JSON_KEY = "clubs_data";
	static final String CLUBS_LAST_RESPONSE_KEY = "clubs_last_response";
	static final String CLUBS_LAST_SUCCESS_KEY = "clubs_last_success";
	static final String SCHEDULE_DATA_JSON_KEY = "schedule_data";
	static final String SCHEDULE_LAST_RESPONSE_KEY = "schedule_last_response";
	static final String SCHEDULE_LAST_SUCCESS_KEY = "schedule_last_success";

	static final long INTERVAL_MILLIS = TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS); // one day
	
	@Override
	protected int getFeedType() {
		return 4;
	}

	@Override
	public String getData() {
		JSONObject data = new JSONObject();
		
		SharedPreferences prefs = getContext().getSharedPreferences(
				"WallpaperPrefs", VersionDefinition.SHARED_PREFS_MODE);

		// CLUB DATA
		String lastClubSuccess = prefs.getString(CLUBS_LAST_SUCCESS_KEY, "Tue, 11 Dec 2012 10:10:24 GMT");
		// Until a timestamp has been stored, the fixed default date above is sent as
		// If-Modified-Since.
		HttpClient clubclient = new DefaultHttpClient();
		URI clubURI = null;
		try {
			clubURI = new URI("https", null, "feeds.example", -1, 
					"/api/clubs", "auth_token=YOUR_AUTH_TOKEN", null);
		} catch (URISyntaxException e) {
			SysLog.writeW("SCHEDULE: Failed to construct clubs URI");
			SysLog.writeW("SCHEDULE: " + e.getMessage());
			clubURI = null;
		}
		String clubResponse = "";
		boolean useCachedData = false;
		// If the URI could not be built, clubResponse stays empty and no cached copy is read.
		if (null != clubURI) {
			HttpGet clubget = new HttpGet(clubURI);
			clubget.addHeader("Accept", "application/json");
			clubget.addHeader("If-Modified-Since", lastClubSuccess);
			
			ResponseHandler<String> clubHandler = new BasicResponseHandler();
			
			try {
				HttpResponse clubResp = clubclient.execute(clubget);
				int statusCode = clubResp.getStatusLine().getStatusCode();
				SysLog.writeV("SCHEDULE: Clubs status code = " + statusCode);
		
				if (HttpStatus.SC_NOT_MODIFIED == statusCode) {
					SysLog.writeV("SCHEDULE: Clubs Not Modified");
					useCachedData = true;
				} else {
					clubResponse = clubHandler.handleResponse(clubResp);
				}
			} catch (Exception e) {
				SysLog.writeW("SCHEDULE: Clubs Data Retrieval Error: "+e.getMessage());
				useCachedData = true;
			}
			// A 304 or any failure swaps in the last cached clubs body; if none was ever stored
			// this is null, and then no clubs section is added.
			if (useCachedData) {
				clubResponse = prefs.getString(CLUBS_LAST_RESPONSE_KEY, null);
			}
		}
		// Shut down whether or not a request was made, since the client exists either way.
		clubclient.getConnectionManager().shutdown();
		if (null != clubResponse) {
			JsonUtils.put(data, CLUBS_DATA_JSON_KEY, JsonUtils.create(clubResponse));
		}

		// SCHEDULE DATA
		String lastSuccess = prefs.getString(SCHEDULE_LAST_SUCCESS_KEY, "Tue, 11 Dec 2012 10:10:24 GMT");
		HttpClient client = new DefaultHttpClient();
		URI uri = null;
		try {
			uri = new URI("https", null, "feeds.example", -1, 
					"/api/clubs/2/current_seasons/schedule", "auth_token=YOUR_AUTH_TOKEN", null);
		} catch (URISyntaxException e) {
			SysLog.writeW("SCHEDULE: Failed to construct schedule URI");
			SysLog.writeW("SCHEDULE: " + e.getMessage());
			// Unlike the clubs call, a schedule URI or request failure returns null for the whole
			// fetch, discarding clubs data already gathered.
			return null;
		}
		
		HttpGet get = new HttpGet(uri);
		get.addHeader("Accept", "application/json");
		get.addHeader("If-Modified-Since", lastSuccess);
		
		ResponseHandler<String> handler = new BasicResponseHandler();
		
		try {
			HttpResponse resp = client.execute(get);
			int statusCode = resp.getStatusLine().getStatusCode();
			SysLog.writeV("SCHEDULE: Schedule status code = " + statusCode);
	
			if (HttpStatus.SC_NOT_MODIFIED == statusCode) {
				// On 304 no schedule section is added, so the parser has no schedule data to read.
				SysLog.writeV("SCHEDULE: Schedule Not Modified");
			} else {
				String body = handler.handleResponse(resp);
				JsonUtils.put(data, SCHEDULE_DATA_JSON_KEY, JsonUtils.create(body));
			}
		} catch (Exception e) {
			SysLog.writeW("SCHEDULE: Schedule Data Retrieval Error: "+e.getMessage());
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}

		return data.toString();
	}

	@Override
	protected long getIntervalMillis() {
		return INTERVAL_MILLIS;
	}
}
