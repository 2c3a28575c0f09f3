/*
 * Passes headset hook button presses to a UAStateReceiver that is registered through setService.
 * Until one is set, every broadcast is ignored. When the handler reports that it handled the
 * press, the broadcast is aborted so that later receivers in an ordered broadcast do not get it.
 */
package com.selnevex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.selnevex.pjsip.UAStateReceiver;
import com.selnevex.utils.Log;

public class HeadsetButtonReceiver extends BroadcastReceiver{
	private static final String THIS_FILE = "HeadsetButtonReceiver";
	/**
	 * Static, so every receiver instance the system creates shares the handler set by setService;
	 * null means presses are ignored.
	 */
	private static UAStateReceiver uaReceiver = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(THIS_FILE, "onReceive");
		if(uaReceiver != null) {
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
		        KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		        if (event != null) {
		        	Log.d(THIS_FILE, "Key : " +event.getKeyCode());
		        }
		        // Only the key-down of the hook key is handled, so one press and release triggers
		        // the handler once.
		        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
		        	if(uaReceiver.handleHeadsetButton()) {
		        		//Avoid forward the event if have been handled
		        		abortBroadcast();
		        	}
		        }
			}
		}
	}
	
	/**
	 * Set the service to handle to received the call
	 * @param service The treatment service
	 */
	public static void setService(UAStateReceiver service) {
		uaReceiver = service;
	}
	
}
