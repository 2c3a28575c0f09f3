package com.selnevex.widgets;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.selnevex.api.SipProfile;

/**
 * Chooses the account a message goes out from: the active SIP account of the store (the app
 * keeps one, made by SipService from the stored login).
 */
public class AccountChooserButton extends LinearLayout {

	public AccountChooserButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The app has no external (non-SIP) accounts, so there is nothing to show or hide. */
	public void setShowExternals(boolean show) {
	}

	/** The active account, or null while there is none. */
	public SipProfile getSelectedAccount() {
		// Only the id column is read, sorted by id, so when several rows are active the one with
		// the lowest id is returned.
		Cursor c = getContext().getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] { SipProfile.FIELD_ID },
				SipProfile.FIELD_ACTIVE + "=1", null, SipProfile.FIELD_ID);
		try {
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			// The returned profile carries only the id; every other field keeps its default.
			SipProfile account = new SipProfile();
			account.id = c.getLong(0);
			return account;
		} finally {
			// The resolver may return null, so only a real cursor is closed.
			if (c != null) {
				c.close();
			}
		}
	}
}
