package com.selnevex.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The SIP stack of the app. FILL (area D core)
 */
public class SipService extends Service {

	public static class SameThreadException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
