/*
 * Feed registry and subscription manager. register maps a feed id to its retriever and parser
 * classes. subscribe reuses a running retriever whose doesFeedMatch accepts the request, or builds
 * and starts a new one. unsubscribe destroys a retriever once its last listener leaves. All three
 * lock the DataFeed class, so the running list only changes under that one lock.
 */
package valrarix._datafeed;

import android.os.Bundle;
import android.util.SparseArray;

import valrarix._engine30.SysLog;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The feed registry: for each feed id the retriever and parser classes, and the running retrievers
 * with their listeners. A subscription joins the running retriever whose doesFeedMatch accepts it,
 * else starts a new one; the last unsubscription from a retriever destroys it.
 */
public class DataFeed {
	private static final SparseArray<Class<? extends DataRetriever>> retrieverClasses = new SparseArray<Class<? extends DataRetriever>>();
	private static final SparseArray<Class<? extends DataParser>> parserClasses = new SparseArray<Class<? extends DataParser>>();
	/**
	 * Running retrievers in creation order; subscribe takes the first match, so this order decides
	 * which retriever serves a request when several match.
	 */
	static final ArrayList<DataRetriever> retrievers = new ArrayList<DataRetriever>();

	public static synchronized void register(int feedType, Class<? extends DataRetriever> retrieverClass,
			Class<? extends DataParser> parserClass) {
		// Registering an id again replaces both classes, while retrievers already running keep the
		// ones they were made with.
		retrieverClasses.put(feedType, retrieverClass);
		parserClasses.put(feedType, parserClass);
	}

	/** False when the feed is not registered or its classes can't be made. */
	public static synchronized boolean subscribe(DataFeedListener listener, int feedType, Bundle feedInfo) {
		DataRetriever retriever = null;
		for (DataRetriever running : retrievers) {
			if (running.doesFeedMatch(feedType, feedInfo)) {
				retriever = running;
				break;
			}
		}
		if (retriever == null) {
			Class<? extends DataRetriever> retrieverClass = retrieverClasses.get(feedType);
			Class<? extends DataParser> parserClass = parserClasses.get(feedType);
			if (retrieverClass == null || parserClass == null) {
				SysLog.writeW("DataFeed: feed " + feedType + " is not registered");
				return false;
			}
			try {
				// newInstance needs an accessible no-argument constructor; any failure here
				// returns false before anything is added or started.
				retriever = retrieverClass.newInstance();
				retriever.parser = parserClass.newInstance();
			} catch (Exception e) {
				SysLog.writeW("DataFeed: feed " + feedType + ": " + e);
				return false;
			}
			// The caller's Bundle is kept as it is, and doesFeedMatch compares later requests
			// against it.
			retriever.feedInfo = feedInfo;
			retrievers.add(retriever);
			// start only posts the first update, so no fetch has begun when subscribe returns and
			// the listener below is in place before any delivery.
			retriever.start();
		}
		// Subscribing the same listener twice to one retriever stores it once, so a single
		// unsubscribe removes it.
		if (!retriever.listeners.contains(listener)) {
			retriever.listeners.add(listener);
		}
		return true;
	}

	/**
	 * Removes the listener from the retriever that doesFeedMatch picks, or with a null feedInfo
	 * from every retriever of that feed. False when it was subscribed to none.
	 */
	public static synchronized boolean unsubscribe(DataFeedListener listener, int feedType, Bundle feedInfo) {
		boolean found = false;
		for (Iterator<DataRetriever> it = retrievers.iterator(); it.hasNext(); ) {
			DataRetriever retriever = it.next();
			// With a null feedInfo only the feed type is compared; unsubscribing from feed 5 with
			// null removes the listener from every match's score retriever.
			boolean matches = (feedInfo == null) ? (retriever.getFeedType() == feedType)
					: retriever.doesFeedMatch(feedType, feedInfo);
			if (matches && retriever.listeners.remove(listener)) {
				found = true;
				if (retriever.listeners.isEmpty()) {
					// Removed through the iterator so the loop can continue; destroy then stops
					// any further fetch or delivery.
					it.remove();
					retriever.destroy();
				}
			}
		}
		return found;
	}
}
