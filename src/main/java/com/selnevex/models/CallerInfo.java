package com.selnevex.models;

import android.content.Context;
import android.net.Uri;

/**
 * What the address book knows of a number. FILL (area C)
 */
public class CallerInfo {
	public String name;
	public String phoneNumber;
	public boolean contactExists;
	public long personId;
	public Uri contactContentUri;

	public static CallerInfo getCallerInfoFromSipUri(Context context, String uri) {
		return new CallerInfo();
	}

	public static CallerInfo getCallerInfoForSelf(Context context) {
		return new CallerInfo();
	}
}
