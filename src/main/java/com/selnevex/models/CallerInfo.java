package com.selnevex.models;

import android.content.Context;

import com.selnevex.api.SipUri;
import com.selnevex.utils.Settings;
import com.selnevex.utils.contacts.ContactsWrapper;

/**
 * What the address book knows of a number.
 */
public class CallerInfo {
	public String name;
	public String phoneNumber;
	public boolean contactExists;
	public long personId;
	public android.net.Uri contactContentUri;

	/** The contact of a SIP address or number; never null, with name null when none is known. */
	public static CallerInfo getCallerInfoFromSipUri(Context context, String uri) {
		// Cuts a SIP address down to its user part before the address book lookup.
		String number = SipUri.getDisplayedSimpleContact(uri);
		CallerInfo info = ContactsWrapper.getInstance().findCallerInfo(context, number);
		// With no contact found, name stays null, contactExists false and personId 0; only the
		// number is set.
		if (info == null) {
			info = new CallerInfo();
			info.phoneNumber = number;
		}
		return info;
	}

	public static CallerInfo getCallerInfoForSelf(Context context) {
		CallerInfo info = new CallerInfo();
		// Taken from the Settings fields, so these must be loaded from the stored profile and
		// login first.
		info.name = Settings.FIRST_NAME;
		info.phoneNumber = Settings.USER_NAME;
		return info;
	}
}
