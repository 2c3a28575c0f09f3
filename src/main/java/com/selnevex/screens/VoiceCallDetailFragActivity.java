/*
 * Hosts VoiceCallDetailPage over the whole content area, passing the launching intent's extras as
 * its arguments. The activity finishes when that page reports quit or when the Home menu item is
 * selected.
 */
package com.selnevex.screens;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selnevex.screenfavorite.FavortieContact;
import com.selnevex.utils.Compatibility;

public class VoiceCallDetailFragActivity extends SherlockFragmentActivity
		implements FavortieContact.OnQuitListener,
		VoiceCallDetailPage.OnQuitListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			// add fragment if, and only if, needed
			VoiceCallDetailPage detailFragment = new VoiceCallDetailPage();
			detailFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, detailFragment).commit();
			// commit is asynchronous, so the listener is set before the fragment is attached.
			detailFragment.setOnQuitListener(this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// Compatibility supplies the Home item id; any other item goes to the default handling.
		if (item.getItemId() == Compatibility.getHomeMenuId()) {
			finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onQuit() {
		finish();

	}
}
