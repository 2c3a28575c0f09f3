package com.selnevex.utils.contacts;

import android.content.Context;
import android.database.Cursor;

import com.selnevex.models.CallerInfo;

/**
 * Reads the address book. FILL (area C)
 */
public class ContactsWrapper {
	private static ContactsWrapper instance;

	public static ContactsWrapper getInstance() {
		if (instance == null) {
			instance = new ContactsWrapper();
		}
		return instance;
	}

	public Cursor getContactsPhones(Context context) {
		return null;
	}

	public CallerInfo findCallerInfo(Context context, String number) {
		return null;
	}
}
