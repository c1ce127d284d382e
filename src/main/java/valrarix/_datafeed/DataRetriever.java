/*
 * Base for a feed's fetcher. update runs on the main thread, checks whether the interval has
 * passed and, if so, starts a background thread that runs getData. That thread posts the result
 * back to deliver, which hands it to the parser and calls update again to schedule the next fetch.
 * dataRetrievalTask and destroyed are guarded by this object's lock; they keep at most one fetch
 * in flight and end the cycle after destroy.
 */
package valrarix._datafeed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import valrarix._engine30.AppContext;
import valrarix._engine30.SysLog;

import java.util.ArrayList;

/**
 * Fetches one feed for its subscribers. DataFeed makes one through the no-argument constructor per
 * distinct subscription (see doesFeedMatch), gives it the subscription Bundle as feedInfo and the
 * feed's parser. getData() runs on a background thread at most once every getIntervalMillis(); its
 * result goes to the parser, with the subscribed listeners, on the main thread.
 */
public abstract class DataRetriever {
	/** The Bundle of the subscription that made this retriever; may be null. */
	protected Bundle feedInfo;
	/** The running fetch, null between fetches. */
	protected Thread dataRetrievalTask;
	/** Start of the last fetch (System.currentTimeMillis()); 0 makes the next update() fetch. */
	protected long lastRetrievalTime_ms;

	DataParser parser;
	final ArrayList<DataFeedListener> listeners = new ArrayList<DataFeedListener>();
	boolean destroyed;
	private boolean networkError;

	/**
	 * Bound to the main looper, so update and deliver run on the main thread whichever thread
	 * posts them.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			update();
		}
	};

	/** Blocking fetch; null when nothing could be fetched. */
	public abstract String getData();

	protected abstract int getFeedType();

	protected abstract long getIntervalMillis();

	protected Context getContext() {
		return AppContext.getContext();
	}

	/** Whether a subscription to feedType with feedInfo is served by this retriever. */
	public boolean doesFeedMatch(int feedType, Bundle feedInfo) {
		return feedType == getFeedType();
	}

	protected void setNetworkError(boolean networkError) {
		this.networkError = networkError;
	}

	/** Makes the first update() run on the main thread. */
	void start() {
		// Posting instead of calling delays the first fetch until after subscribe has returned and
		// the listener has been added.
		handler.post(updateRunnable);
	}

	/**
	 * Starts a fetch when the interval has run out since the last one, else schedules itself for
	 * when it does. Does nothing while a fetch runs or after destroy().
	 */
	public synchronized void update() {
		if (destroyed || dataRetrievalTask != null) {
			return;
		}
		// Clearing a pending update first keeps at most one scheduled, whether update came from
		// the handler or from a direct call.
		handler.removeCallbacks(updateRunnable);
		long now = System.currentTimeMillis();
		// For example, an interval of 60000, a last start of 100000 and a now of 130000 give a
		// wait of 30000, so the update is posted for then; a lastRetrievalTime_ms of 0 gives a
		// negative wait and fetches at once.
		long wait = lastRetrievalTime_ms + getIntervalMillis() - now;
		if (wait > 0) {
			handler.postDelayed(updateRunnable, wait);
			return;
		}
		lastRetrievalTime_ms = now;
		// Cleared before the fetch so that only getData's own setNetworkError call marks this
		// attempt.
		networkError = false;
		dataRetrievalTask = new Thread(new Runnable() {
			@Override
			public void run() {
				// getData blocks on this thread, and its result, including null, is passed back to
				// the main thread.
				final String data = getData();
				handler.post(new Runnable() {
					@Override
					public void run() {
						deliver(data);
					}
				});
			}
		}, "DataRetriever-" + getFeedType());
		dataRetrievalTask.start();
	}

	private void deliver(String data) {
		ArrayList<DataFeedListener> receivers;
		synchronized (this) {
			// Cleared first so the update call at the end is allowed to start the next fetch.
			dataRetrievalTask = null;
			if (destroyed) {
				return;
			}
			// A copy, so parse sees a fixed set even if DataFeed adds or removes listeners
			// meanwhile.
			receivers = new ArrayList<DataFeedListener>(listeners);
		}
		if (networkError) {
			SysLog.writeW("DataRetriever: feed " + getFeedType() + ": network error");
		}
		parser.parse(data, receivers);
		// Schedules the next fetch for one interval after this one started.
		update();
	}

	/** Called by DataFeed when the last subscriber has left; no fetch starts or delivers after it. */
	public synchronized void destroy() {
		destroyed = true;
		// A fetch already running still finishes, but deliver drops its data because destroyed is
		// set.
		handler.removeCallbacks(updateRunnable);
	}
}
