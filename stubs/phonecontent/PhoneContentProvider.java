/*
 * Stand-in for the phone content of other apps that the notification checks read: the SMS inbox
 * (content://sms/inbox, Telephony's provider), the call log (content://call_log/calls, the contacts
 * provider) and Gmail's labels (content://com.google.android.gm/<account>/labels, the Gmail app).
 * Tests register it under those authorities (Robolectric.setupContentProvider). One in-memory SQLite
 * table per URI (named by its last path segment), holding the columns the checks query; Gmail's
 * labels keep the account from the URI.
 */
package phonecontent;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhoneContentProvider extends ContentProvider {
	private SQLiteOpenHelper helper;

	@Override public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY, read INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, type INTEGER, new INTEGER DEFAULT 1)");
				db.execSQL("CREATE TABLE labels (_id INTEGER PRIMARY KEY, account TEXT, canonicalName TEXT,"
						+ " numUnreadConversations INTEGER DEFAULT 0)");
			}

			@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static String table(Uri uri) {
		return uri.getLastPathSegment();
	}

	/** Gmail's labels URI names the account: its rows are those of that account. */
	private static String account(Uri uri) {
		List<String> path = uri.getPathSegments();
		return "labels".equals(table(uri)) ? path.get(0) : null;
	}

	private static String where(Uri uri, String selection) {
		if (account(uri) == null)
			return selection;
		return "account = ?" + (selection == null ? "" : " AND (" + selection + ")");
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		List<String> args = new ArrayList<String>();
		if (account(uri) != null)
			args.add(account(uri));
		if (selectionArgs != null)
			args.addAll(Arrays.asList(selectionArgs));
		return args.toArray(new String[0]);
	}

	@Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
				whereArgs(uri, selectionArgs), null, null, sortOrder);
	}

	@Override public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		if (account(uri) != null)
			row.put("account", account(uri));
		long id = helper.getWritableDatabase().insert(table(uri), null, row);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
	}

	@Override public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
	}

	@Override public String getType(Uri uri) {
		return null;
	}
}
