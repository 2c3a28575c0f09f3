package com.selnevex.pjsip;

/**
 * Follows the calls of the SIP stack. FILL (area D core)
 */
public class UAStateReceiver {
	public boolean handleHeadsetButton() {
		return false;
	}
}
