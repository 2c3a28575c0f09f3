package com.selnevex.api;

import android.net.Uri;

/**
 * A SIP account of the store. FILL (area D core)
 */
public class SipProfile {
	public static final long INVALID_ID = -1;
	public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + SipMessage.AUTHORITY + "/accounts/");

	public long id = INVALID_ID;
}
