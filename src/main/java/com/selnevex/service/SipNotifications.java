package com.selnevex.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.selnevex.R;
import com.selnevex.ui.SipHome;

/**
 * Notifications of incoming chat messages, one a thread; none for the thread on screen.
 */
public class SipNotifications {
	/**
	 * One id for all message notifications; they are told apart by their tag, the thread's remote
	 * party.
	 */
	public static final int MESSAGE_NOTIF_ID = 1;
	private static final String CHANNEL = "messages";
	/** Remote party of the chat on screen (any instance sets it for all), or null. */
	static String viewingRemote;

	private final Context context;
	private final NotificationManager manager;

	public SipNotifications(Context context) {
		this.context = context.getApplicationContext();
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The chat with remote is on screen (null: none): its notification goes and no new one comes. */
	public void setViewingMessageFrom(String remote) {
		// viewingRemote is static, so a value set through any instance is what
		// showNotificationForMessage and SipService.received compare with.
		viewingRemote = remote;
		if (remote != null) {
			// Cancels with the same tag that notify used.
			manager.cancel(remote, MESSAGE_NOTIF_ID);
		}
	}

	/** Notifies a message of the thread remote, unless that thread is on screen. */
	public void showNotificationForMessage(String remote, String from, String text) {
		if (remote == null || remote.equals(viewingRemote)) {
			return;
		}
		Notification.Builder b;
		// From API 26 a channel is needed. Creating it again with the same id leaves the existing
		// channel as it is.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			b = new Notification.Builder(context, CHANNEL);
		} else {
			b = new Notification.Builder(context);
		}
		Intent open = new Intent(context, SipHome.class).setAction("com.selnevex.phone.action.DIALER")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Same request code and intent for every thread, so all notifications share one
		// PendingIntent that is updated in place. FLAG_IMMUTABLE needs API 23.
		PendingIntent pi = PendingIntent.getActivity(context, 0, open,
				PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
		b.setSmallIcon(R.drawable.ic_stat_sipok).setContentTitle(from).setContentText(text)
				.setContentIntent(pi).setAutoCancel(true).setWhen(System.currentTimeMillis());
		// Tag plus id: a new message of the same thread replaces its notification.
		manager.notify(remote, MESSAGE_NOTIF_ID, b.build());
	}
}
