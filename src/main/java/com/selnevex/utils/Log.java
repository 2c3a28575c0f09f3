package com.selnevex.utils;

/**
 * The app's debug log.
 */
public class Log {
	public static void d(String tag, String msg) {
		// A null message is logged as the text "null".
		android.util.Log.d(tag, "" + msg);
	}
}
