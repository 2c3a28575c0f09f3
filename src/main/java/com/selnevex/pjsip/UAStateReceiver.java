package com.selnevex.pjsip;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.selnevex.api.SipCallSession;
import com.selnevex.service.HeadsetButtonReceiver;
import com.selnevex.service.SipService;
import com.selnevex.ui.incall.InCallCard;
import com.selnevex.utils.CallsUtils;
import com.selnevex.utils.PreferencesProviderWrapper;

/**
 * Follows the call of the SIP service: takes the headset button while a call is up, sends the
 * traffic broadcasts that DeviceStateReceiver turns into update_data.php, and shows the call state.
 */
public class UAStateReceiver {
	public static final String TRAFFIC_START = "com.selnevex.traffic.start";
	public static final String TRAFFIC_STOP = "com.selnevex.traffic.stop";

	private final SipService service;
	private SipCallSession call;
	private int lastState = SipCallSession.STATE_NULL;

	public UAStateReceiver(SipService service) {
		this.service = service;
	}

	/** The call changed to the state it holds now. */
	public void onCallState(final SipCallSession session) {
		int state = session.getCallState();
		// wasUp reflects the state before this event. TRAFFIC_START goes out once per confirmed
		// call, and TRAFFIC_STOP only for a call that was confirmed; a call ended while ringing
		// sends none.
		boolean wasUp = lastState == SipCallSession.STATE_CONFIRMED;
		lastState = state;
		if (state == SipCallSession.STATE_DISCONNECTED) {
			call = null;
			HeadsetButtonReceiver.setService(null);
			if (wasUp) {
				service.sendBroadcast(new Intent(TRAFFIC_STOP).setPackage(service.getPackageName())
						.putExtra("isRead", session.isOutgoing()));
				// The call log is marked for reload only after a call that was up.
				new PreferencesProviderWrapper(service).setPreferenceBooleanValue("need_load_bzz_call_log", true);
			}
		} else {
			if (state == SipCallSession.STATE_CONFIRMED && !wasUp) {
				// MOS totals are reset at the first confirmation of each call.
				InCallCard.totalMOS = 0;
				InCallCard.numberUpdateMos = 0;
				service.sendBroadcast(new Intent(TRAFFIC_START).setPackage(service.getPackageName()));
			}
			call = session;
			// The headset button goes to this receiver in every live state, ringing included.
			HeadsetButtonReceiver.setService(this);
		}
		final Context ctx = service.getApplicationContext();
		final String text = session.getRemoteContact() + ": " + CallsUtils.getStringCallState(session, ctx);
		// onCallState runs on the service's worker thread, so the Toast is posted to the main
		// looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Headset hook: answers a ringing incoming call, else ends the call; true when a call took it. */
	public boolean handleHeadsetButton() {
		// A local copy, so the null check and the use see the same session.
		SipCallSession c = call;
		if (c == null) {
			return false;
		}
		if (c.getCallState() == SipCallSession.STATE_INCOMING) {
			// answerCall and hangUp only queue the work; the new state arrives later through
			// onCallState.
			service.answerCall();
		} else {
			service.hangUp();
		}
		return true;
	}
}
