package com.selnevex.service;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

/**
 * Follows changes of the address book. FILL (area C)
 */
public class ContactObserver extends ContentObserver {
	public ContactObserver(Context context) {
		super(new Handler());
	}
}
