/*
 * Hosts a single ContactDetailFragment full-screen and passes it the launching intent's extras.
 * The Activity closes itself when the fragment reports quit or when the action-bar home item is
 * pressed.
 */
package com.selnevex.screens;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selnevex.utils.Compatibility;

public class ContactDetailFragActivity extends SherlockFragmentActivity implements
		ContactDetailFragment.OnQuitListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On recreation the fragment manager restores the earlier fragment, so adding one again
		// would stack a duplicate.
		if (savedInstanceState == null) {
			ContactDetailFragment detailFragment = new ContactDetailFragment();
			detailFragment.setContext(ContactDetailFragActivity.this);
			detailFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, detailFragment).commit();
			detailFragment.setOnQuitListener(ContactDetailFragActivity.this);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

		if (item.getItemId() == Compatibility.getHomeMenuId()) {
			finish();
		} else {
			retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}

	@Override
	public void onQuit() {
		finish();
	}
}
