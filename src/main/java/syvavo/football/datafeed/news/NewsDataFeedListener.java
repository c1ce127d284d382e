/*
 * Callback for the news feed; NewsDataParser calls it only on listeners of this type, passing the
 * merged, sorted list.
 */
package syvavo.football.datafeed.news;

import valrarix._datafeed.DataFeedListener;

import java.util.List;

public interface NewsDataFeedListener extends DataFeedListener {
	/** The posts of all networks, newest first. */
	void onNewsDataRetrieved(List<NewsPost> newsPosts);
}
