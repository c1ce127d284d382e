package valrarix._syvavo.datafeed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import valrarix._datafeed.DataFeedListener;
import valrarix._engine30.AppContext;

import java.util.ArrayList;

/**
 * The client side of the data feeds, in-process: one shared connection for every face
 * (SoccerDataFeed, WeatherDataFeed). A registered listener hears onConnected on the main thread;
 * subscriptions go to the valrarix._datafeed registry and are answered on the main thread. Data
 * reaches the subscribed object through the feed's parser, so it must be a DataFeedListener too.
 */
public class DataFeed {
	public interface DataFeedServiceListener {
		void onConnected();

		void onSubscriptionSuccess(int feedType, Bundle feedInfo);

		void onSubscriptionFailure(int feedType, Bundle feedInfo);

		void onUnsubscriptionSuccess(int feedType, Bundle feedInfo);

		void onUnsubscriptionFailure(int feedType, Bundle feedInfo);
	}

	private static final ArrayList<DataFeedServiceListener> serviceListeners = new ArrayList<DataFeedServiceListener>();
	private static Handler handler;

	private static synchronized void post(Runnable runnable) {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		handler.post(runnable);
	}

	public static void registerDataFeedServiceListener(Context context, final DataFeedServiceListener listener) {
		if (AppContext.getContext() == null) {
			AppContext.setContext(context);
		}
		synchronized (serviceListeners) {
			if (serviceListeners.contains(listener)) {
				return;
			}
			serviceListeners.add(listener);
		}
		post(new Runnable() {
			@Override
			public void run() {
				boolean registered;
				synchronized (serviceListeners) {
					registered = serviceListeners.contains(listener);
				}
				if (registered) {
					listener.onConnected();
				}
			}
		});
	}

	public static void unregisterDataFeedServiceListener(Context context, DataFeedServiceListener listener) {
		synchronized (serviceListeners) {
			serviceListeners.remove(listener);
		}
	}

	public static void subscribeFeed(final DataFeedServiceListener listener, final int feedType, final Bundle feedInfo) {
		final boolean success = (listener instanceof DataFeedListener)
				&& valrarix._datafeed.DataFeed.subscribe((DataFeedListener)listener, feedType, feedInfo);
		post(new Runnable() {
			@Override
			public void run() {
				if (success) {
					listener.onSubscriptionSuccess(feedType, feedInfo);
				} else {
					listener.onSubscriptionFailure(feedType, feedInfo);
				}
			}
		});
	}

	/** A null feedInfo ends every subscription of the listener to that feed. */
	public static void unsubscribeFeed(final DataFeedServiceListener listener, final int feedType, final Bundle feedInfo) {
		final boolean success = (listener instanceof DataFeedListener)
				&& valrarix._datafeed.DataFeed.unsubscribe((DataFeedListener)listener, feedType, feedInfo);
		post(new Runnable() {
			@Override
			public void run() {
				if (success) {
					listener.onUnsubscriptionSuccess(feedType, feedInfo);
				} else {
					listener.onUnsubscriptionFailure(feedType, feedInfo);
				}
			}
		});
	}
}
