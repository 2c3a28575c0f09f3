package com.selnevex.home;

import android.app.Activity;
import android.view.Window;
import android.widget.ListView;

import com.selnevex.AppTestBase;
import com.selnevex.R;
import com.selnevex.screens.ContactPageFragment;
import com.selnevex.sip.SipPeer;
import com.selnevex.ui.SipHome;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.rules.ExternalResource;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A registered user "6581110000" whose address book the tests fill. */
public abstract class HomeTestBase extends AppTestBase {

	protected static final String ME = "6581110000";
	/** App users registered at kamailio (online) in this test. */
	private final Map<String, SipPeer> online = new HashMap<String, SipPeer>();

	/**
	 * SIP server registration needs a running kamailio, which this rule provides for the whole
	 * class.
	 */
	@ClassRule
	public static final ExternalResource KAMAILIO = SipPeer.KAMAILIO_RUNNING;

	@After
	public void allOffline() throws Exception {
		// The keys are copied first because offline removes entries from the map while it is being
		// iterated.
		for (String user : new ArrayList<String>(online.keySet())) {
			offline(user);
		}
	}

	/** The user registers at kamailio: online. */
	protected void online(String user) throws Exception {
		online.put(user, new SipPeer(user));
	}

	/** The user takes its registration back: offline. */
	protected void offline(String user) throws Exception {
		// The user must be online already, or remove returns null and close throws.
		online.remove(user).close();
	}

	@Before
	public void freshContacts() throws Exception {
		// Each test gets an empty address book and a freshly signed-up ME.
		FakeContacts.install();
		signUp("65", "81110000");
	}

	/**
	 * Alice (+65 9123 4567, app user registered at kamailio; 6222 3333 at work; an e-mail), Anna
	 * (8000 0001: an app user's number in national form), Bob (+65 9876 5432, app user not
	 * registered) and Carol (+1 555 0100).
	 */
	protected void fillAddressBook() throws Exception {
		register("65", "91234567");
		register("65", "98765432");
		register("65", "80000001");
		online("6591234567");
		// This is the status text the server reports for Alice.
		server.users.get("6591234567").status = "At work";
		FakeContacts.add(1, "Alice", new String[] { "+65 9123 4567:2", "6222 3333:3" }, "alice@example.org");
		FakeContacts.add(2, "Anna", new String[] { "8000 0001:2" });
		FakeContacts.add(3, "Bob", new String[] { "+65 9876 5432:1" });
		FakeContacts.add(4, "Carol", new String[] { "+1 555 0100:2" });
	}

	/** Opens the home screen, allows the address-book check it asks for and waits for that check to end. */
	protected SipHome openContacts() {
		SipHome home = openHome().get();
		// Pressing OK on the dialog grants the address-book check.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
		// isBroadcast is set once the check has ended.
		waitFor(() -> ContactPageFragment.isBroadcast);
		return home;
	}

	/** Builds the activity's options menu (its fragments add their items) and clicks the titled one. */
	protected static void clickMenu(Activity a, String title) {
		RoboMenu menu = new RoboMenu(a);
		// Both calls are needed: create lets the fragments add their items, and prepare sets which
		// of them are visible.
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++) {
			// Hidden items are passed over even when their title matches.
			if (title.contentEquals(menu.getItem(i).getTitle()) && menu.getItem(i).isVisible()) {
				((RoboMenuItem) menu.getItem(i)).click();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** The items the list shows, headers as their titles. */
	protected static List<Object> rows(ListView list) {
		List<Object> out = new ArrayList<Object>();
		// A list with no adapter gives an empty list.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			out.add(list.getAdapter().getItem(i));
		}
		return out;
	}
}
