/*
 * Serves messages and accounts from one SQLite file through content URIs. target() turns a URI
 * path into a table plus a path condition, and where() and args() join that condition with the
 * caller's selection before query, update or delete runs. The conversations URI bypasses target()
 * and runs a grouped raw query instead. Every query cursor watches the authority root and every
 * write notifies its URI, so lists refresh after any change.
 */
package com.selnevex.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.selnevex.api.SipMessage;
import com.selnevex.api.SipProfile;

import java.util.List;

/**
 * The store of chat messages and SIP accounts (URIs and columns in SipMessage and SipProfile).
 */
public class DBProvider extends ContentProvider {

	private static final Uri ROOT = Uri.parse("content://" + SipMessage.AUTHORITY + "/");
	private static final String MESSAGES = "messages";
	private static final String ACCOUNTS = "accounts";

	private SQLiteOpenHelper helper;

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			// The file is at version 1, and the schema in onCreate is built only when the file
			// does not yet exist.
			super(context, "bzz_messages.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + MESSAGES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, sender TEXT, full_sender TEXT,"
					+ " receiver TEXT, body TEXT, contact TEXT, date INTEGER, read INTEGER DEFAULT 0,"
					+ " status INTEGER DEFAULT 0, unique_id TEXT, type INTEGER, error TEXT, mime_type TEXT,"
					+ " kind INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE " + ACCOUNTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, active INTEGER DEFAULT 1,"
					+ " username TEXT, password TEXT, sip_server TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		helper = new Helper(getContext());
		return true;
	}

	/** Table of the URI, and the selection its path adds: {table, where, whereArg}. */
	private static String[] target(Uri uri) {
		List<String> seg = uri.getPathSegments();
		String first = seg.isEmpty() ? "" : seg.get(0);
		// Only a second segment counts as an id or a remote: "thread/555" gives {messages,
		// (sender=? OR receiver=?), 555}, "messages/7" gives {messages, _id=?, 7}, and "messages"
		// alone has no path condition. Any other first segment, conversations included, throws.
		String rest = seg.size() > 1 ? uri.getLastPathSegment() : null;
		if ("thread".equals(first) && rest != null) {
			return new String[] { MESSAGES, "(sender=? OR receiver=?)", rest };
		}
		if (MESSAGES.equals(first) || ACCOUNTS.equals(first)) {
			return new String[] { first, rest == null ? null : "_id=?", rest };
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	private static String where(String pathWhere, String selection) {
		if (pathWhere == null) {
			return selection;
		}
		// The path condition goes ahead of the caller's, so its placeholders come first, for
		// example "_id=? AND (read=0)".
		return TextUtils.isEmpty(selection) ? pathWhere : pathWhere + " AND (" + selection + ")";
	}

	private static String[] args(String[] t, String[] selectionArgs) {
		if (t[1] == null) {
			return selectionArgs;
		}
		// The thread condition has two placeholders, so the remote is given twice; path values
		// come before the caller's, in the same order where() writes the conditions.
		String[] pathArgs = t[1].startsWith("(sender") ? new String[] { t[2], t[2] } : new String[] { t[2] };
		if (selectionArgs == null) {
			return pathArgs;
		}
		String[] all = new String[pathArgs.length + selectionArgs.length];
		System.arraycopy(pathArgs, 0, all, 0, pathArgs.length);
		System.arraycopy(selectionArgs, 0, all, pathArgs.length, selectionArgs.length);
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c;
		// Rows are grouped by column 2, the remote party worked out for each row, so sent and
		// received messages of one party form one thread. The caller's selection filters rows
		// before grouping, the projection is ignored, and read is 1 only when the thread has no
		// unread row.
		if ("conversations".equals(uri.getLastPathSegment())) {
			// one row a thread: the newest message of each remote party
			c = db.rawQuery("SELECT _id, CASE WHEN sender='" + SipMessage.SELF + "' THEN receiver ELSE sender END AS sender,"
					+ " full_sender, receiver, body, contact, MAX(date) AS date,"
					+ " SUM(CASE WHEN read=0 THEN 1 ELSE 0 END)=0 AS read FROM " + MESSAGES
					+ (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection)
					+ " GROUP BY 2 ORDER BY " + (TextUtils.isEmpty(sortOrder) ? "date DESC" : sortOrder), selectionArgs);
		} else {
			String[] t = target(uri);
			c = db.query(t[0], projection, where(t[1], selection), args(t, selectionArgs), null, null, sortOrder);
		}
		// A cursor watching the root is also notified for the URIs below it, so any insert, update
		// or delete refreshes every open cursor.
		c.setNotificationUri(getContext().getContentResolver(), ROOT);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = target(uri)[0];
		long id = helper.getWritableDatabase().insert(table, null, values);
		// A failed insert returns null and notifies nothing.
		if (id < 0) {
			return null;
		}
		changed(uri);
		// Any table other than messages is the accounts table, so the new id goes on the account
		// base.
		return ContentUris.withAppendedId(MESSAGES.equals(table) ? SipMessage.MESSAGE_ID_URI_BASE
				: SipProfile.ACCOUNT_ID_URI_BASE, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] t = target(uri);
		int n = helper.getWritableDatabase().update(t[0], values, where(t[1], selection), args(t, selectionArgs));
		changed(uri);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] t = target(uri);
		int n = helper.getWritableDatabase().delete(t[0], where(t[1], selection), args(t, selectionArgs));
		changed(uri);
		return n;
	}

	private void changed(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
