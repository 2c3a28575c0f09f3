package com.selnevex.ui.messages;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * The chat screen: hosts MessageFragment with the extras "sender", "full_sender" and "contact";
 * without a sender the fragment first asks for the party.
 */
public class MessageActivity extends SherlockFragmentActivity implements MessageFragment.OnQuitListener {

	private MessageFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a fresh start builds the fragment. After recreation the FragmentManager has already
		// restored it, and adding another would stack two fragments.
		if (savedInstanceState == null) {
			MessageFragment.remoteFrom = null;
			fragment = new MessageFragment();
			Bundle args = getIntent().getExtras();
			fragment.setArguments(args != null ? args : new Bundle());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		} else {
			fragment = (MessageFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
		// This is set in both branches because a restored fragment is a new instance that doesn't
		// keep the listener.
		fragment.setOnQuitListener(this);
	}

	@Override
	public void onQuit() {
		finish();
	}

	@Override
	public void onBackPressed() {
		// The fragment may keep the back press by returning false and handle it itself.
		if (fragment.onBackcheck()) {
			super.onBackPressed();
		}
	}
}
