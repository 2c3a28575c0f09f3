package com.selnevex.api;

import android.database.Cursor;
import android.net.Uri;

/**
 * A chat message of the store (com.selnevex.db.DBProvider) and the contract of its columns and URIs.
 * Outgoing rows: sender = SELF, receiver = the remote party. Incoming rows: sender = the remote
 * party (a comma member list for a group), full_sender = the member who wrote it.
 */
public class SipMessage {

	/**
	 * Every URI here and in SipProfile is built on this authority, and so is DBProvider's
	 * notification root.
	 */
	public static final String AUTHORITY = "com.selnevex.db";
	/** All messages: insert, update, delete with a selection. */
	public static final Uri MESSAGE_URI = Uri.parse("content://" + AUTHORITY + "/messages");
	/** Same rows; with "/<_id>" appended, one message. */
	public static final Uri MESSAGE_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/messages/");
	/** With "/<remote>" appended (appendEncodedPath): the messages of that thread (query, delete). */
	public static final Uri THREAD_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/thread/");
	/** One row a thread, newest first; its sender is the remote party of the thread, never SELF. */
	public static final Uri CONVERSATION_URI = Uri.parse("content://" + AUTHORITY + "/conversations");

	/**
	 * These column names must equal those of the messages table created in DBProvider.
	 */
	public static final String FIELD_ID = "_id";
	public static final String FIELD_FROM = "sender";
	public static final String FIELD_FROM_FULL = "full_sender";
	public static final String FIELD_TO = "receiver";
	public static final String FIELD_BODY = "body";
	/** Group name of the thread (null for a 1:1 chat). */
	public static final String FIELD_CONTACT = "contact";
	/** Milliseconds. */
	public static final String FIELD_DATE = "date";
	/** 0 unread, 1 read. */
	public static final String FIELD_READ = "read";
	/** STATUS_* values. */
	public static final String FIELD_STATUS = "status";
	/** Id that the sender put after the text ("@@I#@@#N#@@#F#@@#O@@<id>"). */
	public static final String FIELD_UNIQUE_ID = "unique_id";
	/** MESSAGE_TYPE_* values. */
	public static final String FIELD_TYPE = "type";
	/** Why a message failed (SIP reply), else null. */
	public static final String FIELD_ERROR = "error";
	public static final String FIELD_MIME_TYPE = "mime_type";
	/** 2 shows the plain tick mark (MessageAdapter); SIP messages store 0. */
	public static final String FIELD_KIND = "kind";

	/**
	 * Sender of own messages. isOutgoing compares against it, and the conversations query swaps it
	 * for the receiver.
	 */
	public static final String SELF = "SELF";

	/**
	 * A message is QUEUED while its sends are open, then SENT or FAILED once all replies are in.
	 */
	public static final int MESSAGE_TYPE_INBOX = 1;
	public static final int MESSAGE_TYPE_SENT = 2;
	public static final int MESSAGE_TYPE_FAILED = 5;
	public static final int MESSAGE_TYPE_QUEUED = 6;

	/**
	 * STATUS_NONE while pending. A failed send stores STATUS_OFFLINE, an accepted one STATUS_SENT.
	 */
	public static final int STATUS_NONE = -1;
	public static final int STATUS_SENT = 0;
	public static final int STATUS_DELIVERED = 1;
	public static final int STATUS_OFFLINE = 2;

	private String from, fullFrom, to, body, contact, error, mimeType;
	private long date;
	private int status, type, kind;

	/**
	 * Columns missing from the cursor read as null or 0. A conversations row has no status, type,
	 * kind, error or mime_type, so those come out as 0 or null.
	 */
	public SipMessage(Cursor c) {
		from = string(c, FIELD_FROM);
		fullFrom = string(c, FIELD_FROM_FULL);
		to = string(c, FIELD_TO);
		body = string(c, FIELD_BODY);
		contact = string(c, FIELD_CONTACT);
		error = string(c, FIELD_ERROR);
		mimeType = string(c, FIELD_MIME_TYPE);
		int i = c.getColumnIndex(FIELD_DATE);
		date = i < 0 ? 0 : c.getLong(i);
		status = integer(c, FIELD_STATUS);
		type = integer(c, FIELD_TYPE);
		kind = integer(c, FIELD_KIND);
	}

	private static String string(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		return i < 0 ? null : c.getString(i);
	}

	private static int integer(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		return i < 0 ? 0 : c.getInt(i);
	}

	/** The other party of the thread. */
	public String getRemoteNumber() {
		// On a conversations row, sender already holds the remote party and isOutgoing is false,
		// so from is returned.
		return isOutgoing() ? to : from;
	}

	/** Who wrote it: SELF for own messages. */
	public String getFullFrom() {
		return fullFrom;
	}

	public boolean isOutgoing() {
		return SELF.equals(from);
	}

	public String getTo() {
		return to;
	}

	public long getDate() {
		return date;
	}

	public String getBodyContent() {
		// A null body becomes empty text, so callers never get null.
		return body == null ? "" : body;
	}

	public String getErrorContent() {
		return error;
	}

	public String getMimeType() {
		return mimeType;
	}

	public int getStatus() {
		return status;
	}

	public int getType() {
		return type;
	}

	public int getKind() {
		return kind;
	}

	public String getGroupName() {
		return contact;
	}
}
