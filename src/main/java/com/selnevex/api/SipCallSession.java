package com.selnevex.api;

/**
 * A call and its state. FILL (area D core)
 */
public class SipCallSession {
	public int getCallState() {
		return 0;
	}
}
