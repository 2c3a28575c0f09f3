/*
 * Queries the contacts provider: one method returns a name-sorted cursor over all phone rows, the
 * other resolves one number to caller details. Provider errors, such as a denied permission, come
 * back as null.
 */
package com.selnevex.utils.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;

import com.selnevex.models.CallerInfo;

/**
 * Reads the address book.
 */
public class ContactsWrapper {
	private static ContactsWrapper instance;

	public static ContactsWrapper getInstance() {
		if (instance == null) {
			instance = new ContactsWrapper();
		}
		return instance;
	}

	/** One row a phone number: number, name, contact id and photo, by name; null without access. */
	public Cursor getContactsPhones(Context context) {
		try {
			// The caller owns the returned cursor and must close it.
			return context.getContentResolver().query(Phone.CONTENT_URI,
					new String[] { Phone.NUMBER, Phone.DISPLAY_NAME, Phone.CONTACT_ID, Phone.PHOTO_URI }, null, null,
					Phone.DISPLAY_NAME + " ASC");
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The contact that has this number, or null when the address book has none. */
	public CallerInfo findCallerInfo(Context context, String number) {
		// Null or empty numbers return null without querying.
		if (number == null || number.length() == 0) {
			return null;
		}
		Cursor c = null;
		try {
			// Encoding keeps characters such as # or / in the number from breaking the URI path.
			c = context.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
					new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER }, null, null, null);
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			CallerInfo info = new CallerInfo();
			// Indexes follow the projection: id, display name, number.
			info.personId = c.getLong(0);
			info.name = c.getString(1);
			info.phoneNumber = c.getString(2);
			info.contactExists = true;
			// Row id 42 yields the Contacts URI ending in /42.
			info.contactContentUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, info.personId);
			return info;
		} catch (RuntimeException e) {
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
