package com.selnevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.selnevex.api.SipProfile;

/**
 * Chooses the account a message goes out from. FILL (area D core)
 */
public class AccountChooserButton extends LinearLayout {

	public AccountChooserButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setShowExternals(boolean show) {
	}

	public SipProfile getSelectedAccount() {
		return null;
	}
}
