package valrarix._syvavo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

/**
 * Reports the number of unread messages in the SMS inbox.
 */
public class SMSCheckTask extends CountCheckTask {
	static final Uri INBOX_URI = Uri.parse("content://sms/inbox");

	public interface SMSCheckListener {
		void onSMSUnreadCountChanged(int count);
	}

	private SMSCheckListener listener;

	public SMSCheckTask(Context context, Handler handler) {
		super(context, handler);
	}

	public void setSMSCheckListener(SMSCheckListener listener) {
		this.listener = listener;
	}

	@Override protected int readCount() {
		return queryCount(INBOX_URI, "read = ?", new String[] { "0" });
	}

	@Override protected void onCountChanged(int count) {
		if (listener != null)
			listener.onSMSUnreadCountChanged(count);
	}

	/** Opens the default messaging app. */
	public static void launchSMSActivity(Context context) {
		startActivity(context, Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MESSAGING));
	}
}
