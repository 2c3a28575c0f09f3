package com.selnevex.api;

import android.database.Cursor;
import android.net.Uri;

/**
 * A chat message of the store. FILL (area D core)
 */
public class SipMessage {

	public static final String AUTHORITY = "com.selnevex.db";
	public static final Uri MESSAGE_URI = Uri.parse("content://" + AUTHORITY + "/messages");
	public static final Uri MESSAGE_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/messages/");
	public static final Uri THREAD_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/thread/");

	public SipMessage(Cursor c) {
	}

	public String getRemoteNumber() { return null; }
	public String getFullFrom() { return null; }
	public boolean isOutgoing() { return false; }
	public String getTo() { return null; }
	public long getDate() { return 0; }
	public String getBodyContent() { return ""; }
	public String getErrorContent() { return null; }
	public String getMimeType() { return null; }
	public int getStatus() { return 0; }
	public int getType() { return 0; }
	public int getKind() { return 0; }
	public String getGroupName() { return null; }
}
