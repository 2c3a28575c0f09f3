package com.selnevex.utils;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.selnevex.api.SipMessage;

import java.util.ArrayList;

/**
 * Chat messages to and from people who don't use the app, as SMS through the phone. Both kinds
 * are kept in the message store like the app's own messages.
 */
public class SMSService {

	private static final String ID_SEPARATOR = "@@I#@@#N#@@#F#@@#O@@";
	private static final String GROUP_SEPARATOR = "@#9#@@#9#@";

	/**
	 * Sends the text (a chat message, "@@I#…@@<id>" after it) as SMS. DeviceStateReceiver gets
	 * com.selnevex.SMS_SENT (EXTRA_SMS: the row for content://sms/sent) and
	 * com.selnevex.SMS_DELIVERED (EXTRA_SMS_ID: the id, marks the stored message delivered).
	 */
	public static void sendSMS(Context context, String number, String text) {
		// The limit of 2 keeps any later separator inside the id part. Without a separator the
		// whole text is the body and a random 32-character id is made.
		String[] parts = text.split(ID_SEPARATOR, 2);
		String body = parts[0];
		// Only the part of the id before any group separator is used.
		String uniqueId = parts.length > 1 ? parts[1].split(GROUP_SEPARATOR)[0] : SipChatManage.generateRandom(32);
		long now = System.currentTimeMillis();

		ContentValues row = new ContentValues();
		row.put(SipMessage.FIELD_FROM, SipMessage.SELF);
		row.put(SipMessage.FIELD_FROM_FULL, SipMessage.SELF);
		row.put(SipMessage.FIELD_TO, number);
		row.put(SipMessage.FIELD_BODY, body);
		row.put(SipMessage.FIELD_DATE, now);
		row.put(SipMessage.FIELD_READ, 1);
		row.put(SipMessage.FIELD_STATUS, SipMessage.STATUS_SENT);
		row.put(SipMessage.FIELD_TYPE, SipMessage.MESSAGE_TYPE_SENT);
		row.put(SipMessage.FIELD_UNIQUE_ID, uniqueId);
		// The message is stored as sent before the radio tries. The delivery broadcast finds it
		// later by this unique id.
		context.getContentResolver().insert(SipMessage.MESSAGE_URI, row);

		ContentValues sent = new ContentValues();
		sent.put("address", number);
		sent.put("body", body);
		sent.put("date", now);
		Intent sentIntent = new Intent("com.selnevex.SMS_SENT").setPackage(context.getPackageName());
		sentIntent.putExtra("EXTRA_SMS", sent);
		Intent deliveredIntent = new Intent("com.selnevex.SMS_DELIVERED").setPackage(context.getPackageName());
		deliveredIntent.putExtra("EXTRA_SMS_ID", uniqueId);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		// Both intents share the id's hash as request code. Their different actions keep them from
		// replacing each other.
		PendingIntent sentPI = PendingIntent.getBroadcast(context, uniqueId.hashCode(), sentIntent, flags);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(context, uniqueId.hashCode(), deliveredIntent, flags);

		SmsManager sms = SmsManager.getDefault();
		if (body.length() <= 70) { // fits one SMS in any alphabet
			sms.sendTextMessage(number, null, body, sentPI, deliveredPI);
		} else {
			// only the last piece reports, so the message is recorded once
			ArrayList<String> pieces = sms.divideMessage(body);
			ArrayList<PendingIntent> sentList = new ArrayList<PendingIntent>();
			ArrayList<PendingIntent> deliveredList = new ArrayList<PendingIntent>();
			// The report lists must match the pieces in size. A null entry reports nothing for its
			// piece.
			for (int i = 0; i < pieces.size(); i++) {
				boolean last = i == pieces.size() - 1;
				sentList.add(last ? sentPI : null);
				deliveredList.add(last ? deliveredPI : null);
			}
			sms.sendMultipartTextMessage(number, null, pieces, sentList, deliveredList);
		}
	}

	/** Keeps an SMS that arrived as an unread message of the sender's thread. */
	public static void saveReceivedSMS(Context context, SmsMessage message, String body) {
		// Normalized and without "+", the same form openChatPage passes as sender.
		String number = Utils.getNormalizedNumber(message.getOriginatingAddress()).replace("+", "");
		ContentValues row = new ContentValues();
		row.put(SipMessage.FIELD_FROM, number);
		row.put(SipMessage.FIELD_FROM_FULL, number);
		row.put(SipMessage.FIELD_TO, Settings.USER_NAME);
		row.put(SipMessage.FIELD_BODY, body);
		// This is the service centre's timestamp, not the time the SMS reached the phone.
		row.put(SipMessage.FIELD_DATE, message.getTimestampMillis());
		row.put(SipMessage.FIELD_READ, 0);
		row.put(SipMessage.FIELD_TYPE, SipMessage.MESSAGE_TYPE_INBOX);
		context.getContentResolver().insert(SipMessage.MESSAGE_URI, row);
	}
}
