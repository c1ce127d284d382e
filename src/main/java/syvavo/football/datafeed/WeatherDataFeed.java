/*
 * Weather feed for the data-feed framework, connected by initialize, which registers feed type 2
 * with its retriever and parser classes. The retriever builds a request from the last GPS fix and
 * returns the raw JSON body, or null with the network-error flag set on failure. The parser turns
 * that body into one Weather object and hands it to every WeatherDataFeedListener. The 2 in
 * initialize and the 2 in getFeedType must agree.
 */
package syvavo.football.datafeed;

import valrarix._datafeed.DataFeedListener;
import valrarix._datafeed.DataParser;
import valrarix._datafeed.DataRetriever;
import valrarix._engine30.JsonUtils;
import valrarix._engine30.SysLog;
import valrarix._engine30.Utility;
import valrarix._syvavo.data.Weather;
import valrarix._syvavo.datafeed.DataFeed;
import valrarix._syvavo.datafeed.WeatherDataFeedListener;

import java.net.URI;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * The weather face of the shared data-feed connection: feed 2, the weather at the device's last
 * location, every 30 minutes, from https://weather.feeds.example/api/weather?lat=..&lon=..
 * answering {"condition": "sunny", "is_night": false, "temperature_c": 21, "temperature_f": 70}.
 */
public class WeatherDataFeed extends DataFeed {

	public static void initialize() {
		valrarix._datafeed.DataFeed.register(2, WeatherDataRetriever.class, WeatherDataParser.class);
	}

	public static class WeatherDataRetriever extends DataRetriever {
		/**
		 * 30 minutes converted to 1,800,000 ms.
		 */
		static final long INTERVAL_MILLIS = TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);

		@Override
		protected int getFeedType() {
			return 2;
		}

		@Override
		protected long getIntervalMillis() {
			return INTERVAL_MILLIS;
		}

		/** Null without a location (0.0 on either axis, as ClockAppWidget reads it) or on failure. */
		@Override
		public String getData() {
			double[] gps = Utility.getLastGPS(getContext());
			// The test is per axis, so a fix with latitude 0.0 and any longitude also returns
			// null.
			if (gps[0] == 0.0 || gps[1] == 0.0) {
				SysLog.writeV("WEATHER: no location");
				return null;
			}
			try {
				// The multi-argument URI constructor quotes illegal characters in the query;
				// doubles print like 51.5, giving e.g. lat=51.5&lon=7.45.
				URI uri = new URI("https", null, "weather.feeds.example", -1, "/api/weather",
						"lat=" + gps[0] + "&lon=" + gps[1], null);
				HttpGet get = new HttpGet(uri);
				get.addHeader("Accept", "application/json");
				// BasicResponseHandler returns the body as a string, and for a status of 300 or
				// above it throws HttpResponseException, which the catch below handles.
				return new DefaultHttpClient().execute(get, new BasicResponseHandler());
			} catch (Exception e) {
				SysLog.writeW("WEATHER: Retrieval Error: " + e.getMessage());
				// Only failures after a location was found set the network-error flag; a missing
				// location does not.
				setNetworkError(true);
				return null;
			}
		}
	}

	public static class WeatherDataParser extends DataParser {
		/** A null or malformed document reaches no listener. */
		@Override
		public void parse(String data, ArrayList<DataFeedListener> listeners) {
			JSONObject json = JsonUtils.create(data);
			if (json == null) {
				return;
			}
			Weather weather = new Weather();
			// Missing keys get defaults (condition "none", is_night false, both temperatures 0),
			// so a partial body still yields a Weather.
			weather.condition = JsonUtils.getString(json, "condition", "none");
			weather.isNight = json.optBoolean("is_night", false);
			weather.temperatureC = JsonUtils.getInt(json, "temperature_c", 0);
			weather.temperatureF = JsonUtils.getInt(json, "temperature_f", 0);
			// Every matching listener receives the same Weather instance; other listener types are
			// skipped.
			for (DataFeedListener listener : listeners) {
				if (listener instanceof WeatherDataFeedListener) {
					((WeatherDataFeedListener)listener).onWeatherRetrieved(weather);
				}
			}
		}
	}
}
