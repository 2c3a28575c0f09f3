/*
 * Holds a single shared reference to the system clipboard service, looked up once when getInstance
 * first runs.
 */
package com.selnevex.utils.clipboard;

import android.content.ClipboardManager;
import android.content.Context;

/**
 * The system clipboard, one wrapper for the app.
 */
public class ClipboardWrapper {
	private static ClipboardWrapper instance;

	private final ClipboardManager clipboard;

	private ClipboardWrapper(Context context) {
		clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	public static synchronized ClipboardWrapper getInstance(Context context) {
		if (instance == null) {
			// Uses the application context so the shared instance keeps no activity alive.
			instance = new ClipboardWrapper(context.getApplicationContext());
		}
		return instance;
	}
}
