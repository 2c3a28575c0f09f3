package com.selnevex.utils.clipboard;

import android.content.Context;

/**
 * The system clipboard. FILL (area D)
 */
public class ClipboardWrapper {
	public static ClipboardWrapper getInstance(Context context) {
		return new ClipboardWrapper();
	}
}
