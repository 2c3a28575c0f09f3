/*
 * Each calls test starts with a registered user. Setup installs a call-log provider, empties the
 * in-app contact list, wraps the test server in CallsApi and signs up with country code "65" and
 * the rest of ME. The dialog and activity helpers idle the main looper before reading, so work
 * posted by a click has run by then.
 */
package com.selnevex.calls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import bzzstub.CallsApi;

import com.selnevex.AppTestBase;
import com.selnevex.Contacts.ContactClient;
import com.selnevex.Contacts.NGNContacts;
import com.selnevex.Contacts.NgnContact;
import com.selnevex.R;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** A registered user, the phone's call log and the server's call records. */
public abstract class CallsTestBase extends AppTestBase {

	static final String ME = "6590000001";
	final Context app = RuntimeEnvironment.getApplication();
	CallsApi calls;

	@Before
	public void registeredUser() throws Exception {
		PhoneCallLog.install();
		// With no rows this leaves the address book empty; tests call contacts again with the rows
		// they need.
		contacts();
		calls = CallsApi.of(server);
		signUp("65", "90000001");
	}

	/** The address book as the contact sync leaves it: name, number, app user, online. */
	static void contacts(Object[]... rows) {
		// The static list is replaced, the client list is cleared and ClientContactMgt then
		// rebuilds from the new list. Each row is {name, number, Boolean app user, Boolean
		// online}, and a row of any other shape fails on a cast. The number fills both the first
		// and the SIP number, and online true becomes status "1".
		NGNContacts.AllNGNContact = new ArrayList<NgnContact>();
		ContactClient.ClearContactClient();
		for (Object[] r : rows) {
			NgnContact c = new NgnContact();
			c.setmDisplayName((String) r[0]);
			c.setmFirstnumber((String) r[1]);
			c.setMsipNumber((String) r[1]);
			c.setAppUser((Boolean) r[2]);
			c.setStatusCurrent((Boolean) r[3] ? "1" : "0");
			NGNContacts.AllNGNContact.add(c);
		}
		NGNContacts.ClientContactMgt();
	}

	static Dialog dialog() {
		// Idling first runs posted tasks, so a dialog shown through the main looper exists before
		// getLatestDialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Clicks a row of the option dialog shown last. */
	static void option(String text) {
		clickRow((ListView) dialog().findViewById(R.id.list), text);
	}

	static Intent started(Activity from) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(from).getNextStartedActivity();
	}
}
