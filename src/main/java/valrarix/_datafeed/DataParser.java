/*
 * Base class that each feed's parser extends; DataFeed creates it by reflection, so a subclass
 * needs a no-argument constructor.
 */
package valrarix._datafeed;

import java.util.ArrayList;

/**
 * Turns what a feed's retriever fetched into the feed's data and hands it to the subscribed
 * listeners. Runs on the main thread; data is null when the fetch failed. One instance per
 * retriever, kept between fetches.
 */
public abstract class DataParser {
	/**
	 * listeners is a copy, so parse may iterate it while subscriptions change.
	 */
	public abstract void parse(String data, ArrayList<DataFeedListener> listeners);
}
