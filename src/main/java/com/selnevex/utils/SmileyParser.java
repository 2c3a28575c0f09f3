/*
 * Builds one regular expression from every CustomEmojis code and lays an ImageSpan with the
 * matching picture over each match, leaving the characters as they are. A single shared instance
 * is kept, and getInstance returns it only after init has run; SipChatManage.getChatSimpletext
 * calls init on first use.
 */
package com.selnevex.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the smiley codes of CustomEmojis into their pictures.
 */
public class SmileyParser {
	private static SmileyParser instance;

	private final Context context;
	private final Pattern pattern;

	private SmileyParser(Context context) {
		this.context = context;
		StringBuilder sb = new StringBuilder();
		for (String code : CustomEmojis.emojis) {
			// Codes are quoted because they contain regex characters such as ")" and "*".
			sb.append(sb.length() == 0 ? "" : "|").append(Pattern.quote(code));
		}
		pattern = Pattern.compile(sb.toString());
	}

	public static void init(Context context) {
		// Holding the application context keeps the shared instance from keeping an activity
		// alive.
		instance = new SmileyParser(context.getApplicationContext());
	}

	public static SmileyParser getInstance() {
		return instance;
	}

	public CharSequence addSmileySpans(CharSequence text) {
		// null is treated as empty text.
		SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
		Matcher m = pattern.matcher(builder);
		while (m.find()) {
			int icon = 0;
			for (int i = 0; i < CustomEmojis.emojis.length; i++) {
				if (CustomEmojis.emojis[i].equals(m.group())) {
					icon = CustomEmojis.icons[i];
				}
			}
			builder.setSpan(new ImageSpan(context, icon), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}
}
