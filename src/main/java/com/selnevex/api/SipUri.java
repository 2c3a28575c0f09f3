package com.selnevex.api;

/**
 * Reads SIP addresses. FILL (area D core)
 */
public class SipUri {
	public static String getDisplayedSimpleContact(String uri) {
		return uri == null ? "" : uri;
	}
}
