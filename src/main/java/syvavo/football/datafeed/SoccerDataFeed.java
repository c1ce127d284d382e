/*
 * Holds a date format that the football feeds share for HTTP date text.
 */
package syvavo.football.datafeed;

import valrarix._syvavo.datafeed.DataFeed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The football feeds' face of the shared data-feed connection: news (3), schedule (4), score (5).
 */
public class SoccerDataFeed extends DataFeed {
	/** An HTTP date in GMT, e.g. "Tue, 11 Dec 2012 10:10:24 GMT". Main thread only (not thread-safe). */
	public static final DateFormat IF_MODIFIED_SINCE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

	static {
		// Without the GMT zone, the format would print device-local time under the literal GMT
		// label.
		IF_MODIFIED_SINCE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
}
