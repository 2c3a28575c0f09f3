/*
 * Stands in for the device's contacts provider in tests. Phone and e-mail rows go into one table
 * of an in-memory SQLite database, and each has a contact id, a MIME type, a value and a type.
 * Inserts go through the app's content resolver and notify observers of the contacts URI. Queries
 * answer the phone-lookup path by comparing the looked-up number with each stored phone number,
 * and answer other paths by filtering on the MIME type that the path implies.
 */
package com.selnevex.home;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

/**
 * The device's address book for tests (Robolectric has none): phone and e-mail rows of
 * ContactsContract, the phone lookup, and a change notice on each insert.
 */
public class FakeContacts extends ContentProvider {

	/**
	 * Created in onCreate and shared by every query and insert of this provider instance.
	 */
	private SQLiteDatabase db;

	/** Installs an empty address book for the app under test. */
	public static void install() {
		Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
	}

	/** Adds a contact with phone numbers ("number:type", type as in Phone.TYPE) and e-mails. */
	public static void add(long id, String name, String[] phones, String... emails) {
		for (String p : phones) {
			// Each entry must be "number:type"; without a colon f[1] is missing, and a type that
			// is not a number fails to parse.
			String[] f = p.split(":");
			insert(id, name, Phone.CONTENT_ITEM_TYPE, f[0], Integer.parseInt(f[1]));
		}
		for (String e : emails) {
			// Every e-mail is stored with the home type.
			insert(id, name, Email.CONTENT_ITEM_TYPE, e, Email.TYPE_HOME);
		}
	}

	/**
	 * Phone.NUMBER and Phone.TYPE are the generic data1 and data2 columns, so e-mail rows store
	 * their address and type in the same columns.
	 */
	private static void insert(long id, String name, String mime, String data, int type) {
		ContentValues v = new ContentValues();
		v.put(Phone.CONTACT_ID, id);
		v.put(Phone.DISPLAY_NAME, name);
		v.put(ContactsContract.Data.MIMETYPE, mime);
		v.put(Phone.NUMBER, data);
		v.put(Phone.TYPE, type);
		// Goes through the content resolver so that this provider's insert runs and sends its
		// change notice.
		org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
	}

	@Override
	public boolean onCreate() {
		// Passing null creates a database that lives only in memory, so each install starts empty.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT,"
				+ " display_name TEXT, data1 TEXT, data2 INTEGER, photo_uri TEXT, lookup TEXT, starred INTEGER DEFAULT 0)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		// The first path segment picks between the phone lookup and a plain data query.
		String first = uri.getPathSegments().get(0);
		if (first.equals("phone_lookup")) {
			String number = uri.getLastPathSegment();
			MatrixCursor out = new MatrixCursor(projection);
			Cursor c = db.query("data", null, "mimetype=?", new String[] { Phone.CONTENT_ITEM_TYPE }, null, null, null);
			while (c.moveToNext()) {
				// The loose number comparison lets "6591234567" match "+65 9123 4567".
				if (PhoneNumberUtils.compare(number, c.getString(c.getColumnIndex("data1")))) {
					Object[] row = new Object[projection.length];
					for (int i = 0; i < row.length; i++) {
						// The lookup projection uses _id and number; these map to the table's
						// contact_id and data1, and any other name is read from the column of the
						// same name.
						String col = projection[i].equals("_id") ? "contact_id" : projection[i].equals("number") ? "data1" : projection[i];
						row[i] = c.getString(c.getColumnIndex(col));
					}
					out.addRow(row);
				}
			}
			c.close();
			return out;
		}
		// Any path containing "emails" queries e-mail rows, and every other path queries phone
		// rows.
		String mime = uri.getPath().contains("emails") ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE;
		// The MIME type is put first because "mimetype=?" is the first placeholder; for example,
		// args {"3"} become {mime, "3"}.
		String[] all = new String[(args == null ? 0 : args.length) + 1];
		all[0] = mime;
		if (args != null) {
			System.arraycopy(args, 0, all, 1, args.length);
		}
		// The caller's selection is wrapped in parentheses, so an OR inside it cannot get around
		// the MIME filter.
		return db.query("data", projection, "mimetype=?" + (selection == null ? "" : " AND (" + selection + ")"), all, null,
				null, sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert("data", null, values);
		// Notifies the contacts URI whatever URI was used, so observers of the address book see
		// each added row.
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Update and delete change nothing and report 0 rows.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
