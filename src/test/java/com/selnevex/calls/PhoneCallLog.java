/*
 * Serves CallLog.AUTHORITY from an in-memory SQLite table with number, type, duration and date
 * columns. Every query, insert, update and delete ignores its URI and works on that one table. add
 * writes through the application's content resolver, so rows reach the app the same way the phone
 * app's would.
 */
package com.selnevex.calls;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The phone's call log (CallLog.Calls) for tests: Robolectric has none of its own. */
public class PhoneCallLog extends ContentProvider {
	private SQLiteDatabase db;

	static void install() {
		// Must run before app code reads the call log; CallsTestBase calls it in its @Before.
		Robolectric.setupContentProvider(PhoneCallLog.class, CallLog.AUTHORITY);
	}

	/** Adds a call to the phone's log the way the phone app does; returns its id. */
	static long add(String number, int type, int seconds, long when) {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.TYPE, type);
		v.put(CallLog.Calls.DURATION, seconds);
		v.put(CallLog.Calls.DATE, when);
		// insert answers the content URI with the new row id appended, and parseId reads it back;
		// AUTOINCREMENT numbers rows from 1.
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, v));
	}

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, so each installed provider starts with an empty
		// log.
		db = SQLiteDatabase.create(null);
		// The column names are the values of the CallLog.Calls NUMBER, TYPE, DURATION and DATE
		// constants used in add.
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, type INTEGER, duration INTEGER, date INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		// The URI is ignored, so a URI with an appended id still reads the whole table unless the
		// selection narrows it.
		return db.query("calls", projection, selection, args, null, null, sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// db.insert answers -1 when the row is refused, which then becomes the appended id.
		return ContentUris.withAppendedId(uri, db.insert("calls", null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete("calls", selection, args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update("calls", values, selection, args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
