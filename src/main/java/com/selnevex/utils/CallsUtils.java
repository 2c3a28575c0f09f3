/*
 * Turns a call session's numeric state into a localized label from string resources, choosing one
 * resource per known state constant and falling back to an empty string for any other value.
 */
package com.selnevex.utils;

import android.content.Context;

import com.selnevex.R;
import com.selnevex.api.SipCallSession;

public class CallsUtils {
	
	
	
	/**
	 * Return String representation of this call state.
	 * @return A string representation of call state, or an empty string for an unknown state.
	 */
	public static final String getStringCallState(SipCallSession call, Context context) {
		// Starting empty means an unmatched state returns "" rather than null.
		String stateLbl = "";
		// The call argument must be non-null, since its state is read before any check.
		int state = call.getCallState();
		switch (state) {
		case SipCallSession.STATE_CALLING:
			stateLbl = context.getString(R.string.call_state_calling);
			break;
		case SipCallSession.STATE_INCOMING:
			stateLbl = context.getString(R.string.call_state_incoming);
			break;
		case SipCallSession.STATE_EARLY:
			stateLbl = context.getString(R.string.call_state_early);
			break;
		case SipCallSession.STATE_CONNECTING:
			stateLbl = context.getString(R.string.call_state_connecting);
			break;
		case SipCallSession.STATE_CONFIRMED:
			stateLbl = context.getString(R.string.call_state_confirmed);
			break;
		case SipCallSession.STATE_DISCONNECTED:
			stateLbl = context.getString(R.string.call_state_disconnected);
			break;
		case SipCallSession.STATE_NULL:
			stateLbl = context.getString(R.string.call_state_null);
			break;
		// Any state value not listed above leaves the label empty.
		default:
			break;
		}
		return stateLbl;
	}
}
