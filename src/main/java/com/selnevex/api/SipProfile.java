package com.selnevex.api;

import android.net.Uri;

/**
 * A SIP account of the store (com.selnevex.db.DBProvider), made from the credentials that
 * registration stored, and the contract of its columns.
 */
public class SipProfile {
	/**
	 * SipService.account returns this when there is no login or the account is inactive.
	 */
	public static final long INVALID_ID = -1;
	public static final Uri ACCOUNT_URI = Uri.parse("content://" + SipMessage.AUTHORITY + "/accounts");
	/** With "/<id>" appended: one account. */
	public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + SipMessage.AUTHORITY + "/accounts/");

	public static final String FIELD_ID = "_id";
	/** 1 = the account registers and sends. */
	public static final String FIELD_ACTIVE = "active";
	public static final String FIELD_USERNAME = "username";
	public static final String FIELD_PASSWORD = "password";
	/** "host" or "host:port". */
	public static final String FIELD_SIP_SERVER = "sip_server";

	/**
	 * INVALID_ID until an id is set.
	 */
	public long id = INVALID_ID;
}
