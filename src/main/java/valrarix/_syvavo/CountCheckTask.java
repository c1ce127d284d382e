package valrarix._syvavo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import valrarix._engine30.SysLog;

/**
 * Polls a count on the handler while started and enabled, and reports each change of it
 * (the first check reports the count as found).
 */
abstract class CountCheckTask implements Runnable {
	static final long CHECK_INTERVAL_MS = 10000;

	protected final Context context;
	private final Handler handler;
	private boolean enabled = false;
	private boolean started = false;
	private int lastCount = -1;

	CountCheckTask(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/** The current count, or -1 when it can't be read. */
	protected abstract int readCount();

	protected abstract void onCountChanged(int count);

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		reschedule();
	}

	public void startChecking() {
		started = true;
		reschedule();
	}

	public void stopChecking() {
		started = false;
		reschedule();
	}

	private void reschedule() {
		handler.removeCallbacks(this);
		if (started && enabled)
			handler.post(this);
	}

	@Override public void run() {
		int count = readCount();
		if (count >= 0 && count != lastCount) {
			lastCount = count;
			onCountChanged(count);
		}
		handler.postDelayed(this, CHECK_INTERVAL_MS);
	}

	/** Counts the rows of the query, -1 when the provider is missing or refuses. */
	protected int queryCount(Uri uri, String selection, String[] selectionArgs) {
		Cursor c = query(uri, new String[] { "_id" }, selection, selectionArgs);
		if (c == null)
			return -1;
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs) {
		try {
			return context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
		} catch (RuntimeException e) {
			SysLog.writeW("can't read " + uri + ": " + e);
			return null;
		}
	}

	static void startActivity(Context context, Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			SysLog.writeW("no activity for " + intent);
		}
	}
}
