package valrarix._syvavo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phonecontent.PhoneContentProvider;

@RunWith(RobolectricTestRunner.class)
public class CheckTaskTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Integer> reported = new ArrayList<Integer>();

	private static ContentValues values(Object... pairs) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2)
			v.put((String)pairs[i], (Integer)pairs[i + 1]);
		return v;
	}

	private void insert(Uri uri, ContentValues v) {
		app.getContentResolver().insert(uri, v);
	}

	private void poll() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CountCheckTask.CHECK_INTERVAL_MS));
	}

	private void assertReported(Integer... counts) {
		assertEquals(Arrays.asList(counts), reported);
	}

	@Test public void smsUnreadCountChangesAreReportedOnceAndNotWhileDisabled() {
		Robolectric.setupContentProvider(PhoneContentProvider.class, "sms");
		SMSCheckTask task = new SMSCheckTask(app, handler);
		task.setSMSCheckListener(count -> reported.add(count));
		task.setEnabled(true);
		task.startChecking();
		shadowOf(Looper.getMainLooper()).idle();
		assertReported(0);

		insert(SMSCheckTask.INBOX_URI, values("read", 0));
		insert(SMSCheckTask.INBOX_URI, values("read", 1));
		poll();
		poll();
		assertReported(0, 1);

		task.setEnabled(false);
		insert(SMSCheckTask.INBOX_URI, values("read", 0));
		poll();
		assertReported(0, 1);
		task.setEnabled(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertReported(0, 1, 2);
	}

	@Test public void missedCallCountCountsOnlyNewMissedCalls() {
		Robolectric.setupContentProvider(PhoneContentProvider.class, CallLog.AUTHORITY);
		MissedCallCheckTask task = new MissedCallCheckTask(app, handler);
		task.setMissedCallCheckListener(count -> reported.add(count));
		task.setEnabled(true);
		task.startChecking();
		insert(CallLog.Calls.CONTENT_URI, values("type", CallLog.Calls.MISSED_TYPE, "new", 1));
		insert(CallLog.Calls.CONTENT_URI, values("type", CallLog.Calls.MISSED_TYPE, "new", 0));
		insert(CallLog.Calls.CONTENT_URI, values("type", CallLog.Calls.INCOMING_TYPE, "new", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertReported(1);

		insert(CallLog.Calls.CONTENT_URI, values("type", CallLog.Calls.MISSED_TYPE, "new", 1));
		poll();
		poll();
		assertReported(1, 2);

		task.stopChecking();
		insert(CallLog.Calls.CONTENT_URI, values("type", CallLog.Calls.MISSED_TYPE, "new", 1));
		poll();
		assertReported(1, 2);
	}

	@Test public void gmailReportsTheInboxUnreadSumOfAllGoogleAccounts() {
		Robolectric.setupContentProvider(PhoneContentProvider.class, GMailCheckTask.GMAIL_PACKAGE);
		for (String name : new String[] { "a@gmail.example", "b@gmail.example" })
			shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.google"));
		Uri a = GMailCheckTask.labelsUri("a@gmail.example"), b = GMailCheckTask.labelsUri("b@gmail.example");
		ContentValues inbox = values("numUnreadConversations", 2);
		inbox.put("canonicalName", "^i");
		insert(a, inbox);
		insert(b, inbox);
		ContentValues all = values("numUnreadConversations", 7);
		all.put("canonicalName", "^all");
		insert(a, all);
		GMailCheckTask task = new GMailCheckTask(app, handler);
		task.setGMailCheckListener(count -> reported.add(count));
		task.setEnabled(true);
		task.startChecking();
		shadowOf(Looper.getMainLooper()).idle();
		assertReported(4);

		app.getContentResolver().update(b, values("numUnreadConversations", 3), "canonicalName = ?", new String[] { "^i" });
		poll();
		poll();
		assertReported(4, 5);
	}

	@Test public void launchMethodsOpenMessagingGmailAndTheCallLog() {
		SMSCheckTask.launchSMSActivity(app);
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals(true, sms.getSelector().hasCategory(Intent.CATEGORY_APP_MESSAGING));

		GMailCheckTask.launchGMailActivity(app);
		Intent gmail = shadowOf(app).getNextStartedActivity();
		assertEquals("com.google.android.gm", gmail.getPackage());
		assertEquals(Intent.ACTION_MAIN, gmail.getAction());

		MissedCallCheckTask.launchMissedCallActivity(app);
		Intent calls = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, calls.getAction());
		assertEquals(CallLog.Calls.CONTENT_URI, calls.getData());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, calls.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
