package com.selnevex.wizards;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selnevex.api.SipProfile;
import com.selnevex.ui.account.AccountEditFragment;

/**
 * Screen that edits one SIP account: it shows AccountEditFragment for the account whose id the
 * starting intent carries as "id".
 */
public class BasePrefsWizard extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs only on first creation. After a restore the fragment manager brings the fragment
		// back itself, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			// When the intent has no "id" extra, the fragment gets INVALID_ID.
			long id = getIntent().getLongExtra("id", SipProfile.INVALID_ID);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, AccountEditFragment.newInstance(id)).commit();
		}
	}
}
