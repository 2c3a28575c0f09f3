package com.selnevex.service;

import android.content.Context;

/**
 * Message notifications. FILL (area D core)
 */
public class SipNotifications {
	public SipNotifications(Context context) {
	}

	public void setViewingMessageFrom(String remote) {
	}
}
