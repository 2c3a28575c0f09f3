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
		// An empty string is returned for any state value not listed below.
		String stateLbl = "";
		int state = call.getCallState();
		// The case values 0 to 6 must match what getCallState returns. A new state needs its own
		// case and string, or it shows as an empty label.
		switch (state) {
		case 1:
			stateLbl = context.getString(R.string.call_state_calling);
			break;
		case 2:
			stateLbl = context.getString(R.string.call_state_incoming);
			break;
		case 3:
			stateLbl = context.getString(R.string.call_state_early);
			break;
		case 4:
			stateLbl = context.getString(R.string.call_state_connecting);
			break;
		case 5:
			stateLbl = context.getString(R.string.call_state_confirmed);
			break;
		case 6:
			stateLbl = context.getString(R.string.call_state_disconnected);
			break;
		case 0:
			stateLbl = context.getString(R.string.call_state_null);
			break;
		default:
			break;
		}
		return stateLbl;
	}
}
