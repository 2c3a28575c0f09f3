package com.selnevex.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.selnevex.AppTestBase;
import com.selnevex.api.SipMessage;
import com.selnevex.home.FakeContacts;
import com.selnevex.service.SipService;
import com.selnevex.ui.SipHome;
import com.selnevex.ui.messages.MessageActivity;
import com.selnevex.utils.Utils;
import com.selnevex.widgets.AccountChooserButton;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A registered user (ME) whose address book holds three app users (ANN, BOB, CAT) and a non-user;
 * the other parties' messages are put into the store as SipService would.
 */
public abstract class ChatTestBase extends AppTestBase {

	/**
	 * Each number is the 2-digit country code "65" plus 8 digits. register and signUp take the two
	 * parts split at index 2.
	 */
	static final String ME = "6590000001", ANN = "6590000002", BOB = "6590000003", CAT = "6590000004";
	static final String NON_USER = "6597777777";

	protected final Context app = RuntimeEnvironment.getApplication();
	private ServiceController<SipService> sip;

	@Before
	public void registeredUser() throws Exception {
		FakeContacts.install();
		FakeContacts.add(1, "Ann", new String[] { "+" + ANN + ":2" });
		FakeContacts.add(2, "Bob", new String[] { "+" + BOB + ":2" });
		FakeContacts.add(3, "Cat", new String[] { "+" + CAT + ":2" });
		FakeContacts.add(4, "Dan", new String[] { "+" + NON_USER + ":2" });
		// Only ANN, BOB and CAT are registered on the server, which is what makes NON_USER a
		// non-user.
		for (String n : new String[] { ANN, BOB, CAT }) {
			register(n.substring(0, 2), n.substring(2));
		}
		signUp(ME.substring(0, 2), ME.substring(2));
		Utils.setGetApiContact(app, true);
	}

	@After
	public void stopSip() {
		// sip is set only by homeWithSip. Tests using home() have no service to destroy.
		if (sip != null) {
			sip.destroy();
		}
	}

	/** From the launcher to the home screen, with the app users known. */
	protected SipHome home() {
		SipHome home = openHome().get();
		// ANN counts as a SIP number only once the app has learned which contacts are app users.
		waitFor(() -> Utils.isSipNumber(ANN));
		return home;
	}

	/** The home screen with SipService (that it started) running and bound by the chat screens. */
	protected SipHome homeWithSip() {
		SipHome home = home();
		// Robolectric records a started service but does not run it, so the one the home screen
		// started is built here by hand.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		sip = Robolectric.buildService(SipService.class, started).create().startCommand(0, 1);
		// Later bindService calls for SipService receive this binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, SipService.class), sip.get().onBind(started));
		// The service counts as ready once an account is selected.
		waitFor(() -> new AccountChooserButton(app, null).getSelectedAccount() != null);
		return home;
	}

	/** The chat with the number, opened as the contact screens open it. */
	protected MessageActivity chat(Activity from, String number) {
		Utils.openChatPage(number, from);
		MessageActivity chat = follow(from, MessageActivity.class);
		waitFor(() -> true);
		return chat;
	}

	protected static ListView list(MessageActivity chat) {
		// The framework id android.R.id.list, not the app's R.id.list.
		return (ListView) chat.findViewById(android.R.id.list);
	}

	/** Clicks the row of the latest list dialog that has the label. */
	protected static void choose(String label) {
		clickRow(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView(), label);
	}

	/** Stores a message: from = the thread's party (SELF for own ones). */
	protected void message(String from, String fullFrom, String to, String body, long date, int read, String group) {
		ContentValues v = new ContentValues();
		v.put(SipMessage.FIELD_FROM, from);
		v.put(SipMessage.FIELD_FROM_FULL, fullFrom);
		v.put(SipMessage.FIELD_TO, to);
		v.put(SipMessage.FIELD_BODY, body);
		v.put(SipMessage.FIELD_DATE, date);
		v.put(SipMessage.FIELD_READ, read);
		v.put(SipMessage.FIELD_CONTACT, group);
		app.getContentResolver().insert(SipMessage.MESSAGE_URI, v);
	}
}
