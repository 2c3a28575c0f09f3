/*
 * Shows the FavortieContact fragment full screen and finishes when the fragment calls onQuit.
 */
package com.selnevex.screenfavorite;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Hosts the app-contacts list; its Back closes the screen.
 */
public class FavoriteFragActivity extends SherlockFragmentActivity implements FavortieContact.OnQuitListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FavortieContact list;
		// After a recreation the fragment manager has already restored the fragment, so it is
		// looked up rather than added a second time; the listener is set in both cases.
		if (savedInstanceState == null) {
			list = new FavortieContact();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commit();
		} else {
			list = (FavortieContact) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
		list.setOnQuitListener(this);
	}

	@Override
	public void onQuit() {
		finish();
	}
}
