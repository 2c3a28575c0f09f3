package com.selnevex.utils;

import android.content.Context;

/**
 * Turns smiley codes into images. FILL (area D)
 */
public class SmileyParser {
	private static SmileyParser instance;

	public static void init(Context context) {
		instance = new SmileyParser();
	}

	public static SmileyParser getInstance() {
		return instance;
	}

	public CharSequence addSmileySpans(CharSequence text) {
		return text;
	}
}
