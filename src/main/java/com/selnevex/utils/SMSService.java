package com.selnevex.utils;

import android.content.Context;
import android.telephony.SmsMessage;

/**
 * SMS through the phone for people who don't use the app. FILL (area D)
 */
public class SMSService {
	public static void sendSMS(Context context, String number, String text) {
	}

	public static void saveReceivedSMS(Context context, SmsMessage message) {
	}
}
