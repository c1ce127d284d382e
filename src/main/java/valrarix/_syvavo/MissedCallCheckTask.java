package valrarix._syvavo;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.CallLog;

/**
 * Reports the number of missed calls not yet seen in the call log.
 */
public class MissedCallCheckTask extends CountCheckTask {

	public interface MissedCallCheckListener {
		void onMissedCallCountChanged(int count);
	}

	private MissedCallCheckListener listener;

	public MissedCallCheckTask(Context context, Handler handler) {
		super(context, handler);
	}

	public void setMissedCallCheckListener(MissedCallCheckListener listener) {
		this.listener = listener;
	}

	@Override protected int readCount() {
		return queryCount(CallLog.Calls.CONTENT_URI, CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.NEW + " = ?",
				new String[] { String.valueOf(CallLog.Calls.MISSED_TYPE), "1" });
	}

	@Override protected void onCountChanged(int count) {
		if (listener != null)
			listener.onMissedCallCountChanged(count);
	}

	/** Opens the call log. */
	public static void launchMissedCallActivity(Context context) {
		startActivity(context, new Intent(Intent.ACTION_VIEW, CallLog.Calls.CONTENT_URI));
	}
}
