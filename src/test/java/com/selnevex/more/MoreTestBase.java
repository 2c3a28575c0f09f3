package com.selnevex.more;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;

import com.selnevex.AppTestBase;
import com.selnevex.home.FakeContacts;
import com.selnevex.screens.MorePage;
import com.selnevex.ui.SipHome;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A registered user "6582220000" with an empty address book. */
public abstract class MoreTestBase extends AppTestBase {

	static final String ME = "6582220000";

	protected Context app;

	@Before
	public void registered() throws Exception {
		app = RuntimeEnvironment.getApplication();
		FakeContacts.install();
		// Country code and number together give ME.
		signUp("65", "82220000");
	}

	/** Taps the More tab (the pager's fourth page) and returns its page. */
	protected static MorePage moreTab(SipHome home) {
		home.getSupportActionBar().setSelectedNavigationItem(3);
		// Idling runs the page switch and the fragment creation before the page is read.
		shadowOf(Looper.getMainLooper()).idle();
		return (MorePage) page(home, 3);
	}

	/** Back from another app: the screen is stopped and started again. */
	protected static void comeBack(ActivityController<?> c) {
		c.pause().stop().restart().resume();
	}

	/** Waits for an alert dialog and returns its message. */
	protected static String dialog() {
		// ProgressDialog is an AlertDialog, so a spinner shown during a request is skipped and not
		// taken as the answer.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The reset makes the next call wait for a new dialog instead of returning this one again.
		ShadowAlertDialog.reset();
		return String.valueOf(shadowOf(d).getMessage());
	}
}
