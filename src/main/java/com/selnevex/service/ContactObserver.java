package com.selnevex.service;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import com.selnevex.Contacts.Contacttask;

/**
 * Follows changes of the address book: a burst of changes reloads the contacts and their app
 * status once, a second after the last one.
 */
public class ContactObserver extends ContentObserver {
	private static final long DELAY_MS = 1000;

	private final Context context;
	private final Handler handler;
	/**
	 * A single Runnable instance, so removeCallbacks finds and drops the pending reload.
	 */
	private final Runnable reload = new Runnable() {
		@Override
		public void run() {
			new Contacttask(context).Starttask(true);
		}
	};

	public ContactObserver(Context context) {
		this(context, new Handler(Looper.getMainLooper()));
	}

	private ContactObserver(Context context, Handler handler) {
		super(handler);
		// Application context, so the observer holds no activity.
		this.context = context.getApplicationContext();
		this.handler = handler;
	}

	@Override
	public void onChange(boolean selfChange) {
		// Each change pushes the reload back. Changes at 0, 0.5 and 1.2 s give a single reload at
		// 2.2 s.
		handler.removeCallbacks(reload);
		handler.postDelayed(reload, DELAY_MS);
	}
}
