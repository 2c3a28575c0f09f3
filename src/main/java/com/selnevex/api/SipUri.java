package com.selnevex.api;

/**
 * Reads SIP addresses.
 */
public class SipUri {

	/** {@code "Name" <sip:123@host>} or {@code sip:123@host} gives {@code 123}; other input is returned as it is. */
	public static String getDisplayedSimpleContact(String uri) {
		// Null gives an empty string, never null.
		if (uri == null) {
			return "";
		}
		String s = uri;
		int lt = s.indexOf('<');
		int gt = s.indexOf('>', lt + 1);
		if (lt >= 0 && gt > lt) {
			s = s.substring(lt + 1, gt);
		}
		if (!s.startsWith("sip:") && !s.startsWith("sips:")) {
			// A bracketed non-SIP address returns the bracket content, so "<tel:5>" gives "tel:5".
			// Any other input comes back unchanged.
			return lt >= 0 && gt > lt ? s : uri;
		}
		// "sip:123@host:5060" becomes "123"; without '@', everything after the scheme is kept.
		s = s.substring(s.indexOf(':') + 1);
		int at = s.indexOf('@');
		return at >= 0 ? s.substring(0, at) : s;
	}
}
