package valrarix._syvavo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

/**
 * Reports the number of unread conversations in the Gmail inboxes of the phone's Google accounts,
 * read from Gmail's labels provider.
 */
public class GMailCheckTask extends CountCheckTask {
	static final String GMAIL_PACKAGE = "com.google.android.gm";
	static final String INBOX = "^i";

	public interface GMailCheckListener {
		void onGMailUnreadCountChanged(int count);
	}

	private GMailCheckListener listener;

	public GMailCheckTask(Context context, Handler handler) {
		super(context, handler);
	}

	public void setGMailCheckListener(GMailCheckListener listener) {
		this.listener = listener;
	}

	static Uri labelsUri(String account) {
		return Uri.parse("content://" + GMAIL_PACKAGE + "/" + Uri.encode(account) + "/labels");
	}

	@Override protected int readCount() {
		int total = -1;
		for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
			Cursor c = query(labelsUri(account.name), new String[] { "canonicalName", "numUnreadConversations" }, null, null);
			if (c == null)
				continue;
			try {
				while (c.moveToNext()) {
					if (INBOX.equals(c.getString(0)))
						total = Math.max(total, 0) + c.getInt(1);
				}
			} finally {
				c.close();
			}
		}
		return total;
	}

	@Override protected void onCountChanged(int count) {
		if (listener != null)
			listener.onGMailUnreadCountChanged(count);
	}

	/** Opens Gmail. */
	public static void launchGMailActivity(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(GMAIL_PACKAGE);
		startActivity(context, intent);
	}
}
