/*
 * Unit-level rules behind the contact screens. These cover number normalisation and app-user
 * matching against the shared ContactClient lists, and how status records from the server mark
 * contacts as online or offline app users and leave the rest to be invited. They also check that a
 * failing contact sync falls back to the cached reply, and how the sectioned adapter groups names
 * and works with the letter bar. Several tests assign the static lists of NGNContacts and
 * ContactClient directly, because the code under test reads them as shared state.
 */
package com.selnevex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.selnevex.Contacts.ContactClient;
import com.selnevex.Contacts.Contacttask;
import com.selnevex.Contacts.NGNContacts;
import com.selnevex.Contacts.NgnContact;
import com.selnevex.screens.ContactPageFragment;
import com.selnevex.utils.Settings;
import com.selnevex.utils.SideSelector;
import com.selnevex.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactRulesTest extends HomeTestBase {

	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Builds a bare contact with only a display name and a first number, which is all the rules
	 * below read.
	 */
	private static NgnContact contact(String name, String number) {
		NgnContact c = new NgnContact();
		c.setmDisplayName(name);
		c.setmFirstnumber(number);
		return c;
	}

	@Test
	public void numbersAreNormalisedAndMatchedWithOrWithoutPlus() {
		// Spaces, brackets and dashes are removed and the plus is kept; applying the function
		// again changes nothing.
		assertEquals("+6591234567", Utils.getNormalizedNumber("+65 (9123)-4567"));
		assertEquals("+6591234567", Utils.getNormalizedNumber(Utils.getNormalizedNumber("+65 (9123)-4567")));
		// A comma-separated list keeps its commas, and each part is cleaned on its own.
		assertEquals("6591234567,98765432", Utils.getNormalizedNumber("6591234567, 9876 5432"));
		// Null becomes an empty string, and an e-mail address passes through unchanged.
		assertEquals("", Utils.getNormalizedNumber(null));
		assertEquals("a.b@example.org", Utils.getNormalizedNumber("a.b@example.org"));
		assertEquals("+659123", Utils.getNumberwithPlus("659123"));
		assertEquals("+659123", Utils.getNumberwithPlus("+65 9123"));

		// isSipNumber checks against this static list, so the test sets it directly; matching
		// ignores a leading plus on either side.
		ContactClient.ClientNumber = new ArrayList<String>(Arrays.asList("+6591234567", "98765432"));
		assertTrue(Utils.isSipNumber("6591234567"));
		assertTrue(Utils.isSipNumber("+98765432"));
		// In a comma-separated list every part must be registered; one unknown part, as in the
		// next line, makes it false.
		assertTrue(Utils.isSipNumber("6591234567,98765432"));
		assertFalse(Utils.isSipNumber("6591234567,111222"));
		assertFalse(Utils.isSipNumber(null));

		// a SIP address cut to a short user part is no contact, and no crash
		assertNull(NGNContacts.getContactName("sip:123@127.0.0.1", ctx));
	}

	@Test
	public void statusRecordsMarkAppUsersAndTheRestAreLeftToInvite() {
		NgnContact alice = contact("Alice", "+6591234567"), bob = contact("Bob", "98765432"), carol = contact("Carol", "15550100");
		// The shared list that status records are matched against.
		NGNContacts.AllNGNContact = new ArrayList<NgnContact>(Arrays.asList(alice, bob, carol));
		// Clears the client lists so entries from earlier tests do not count.
		ContactClient.ClearContactClient();
		// The fields, split on the separator, are the number, the online flag (1 or 0), the status
		// message, the last-seen text and the image URL, as the asserts below show.
		NGNContacts.ContactMagt("1@@@@6591234567@@@@1@@@@Hi@@@@Online@@@@http://h/a.png");
		NGNContacts.ContactMagt("1@@@@98765432@@@@0@@@@Busy@@@@Last seen 5pm@@@@http://h/b.jpg");
		// Applies the stored records to AllNGNContact; a contact matched by a record becomes an
		// app user, and its online state follows the flag.
		NGNContacts.ClientContactMgt();

		assertTrue(alice.isAppUser() && alice.getStatusCurrent());
		assertEquals("+6591234567 Hi Online http://h/a.png",
				alice.getMsipNumber() + " " + alice.getStatusMessage() + " " + alice.getOfftime() + " " + alice.getImageUrl());
		assertTrue(bob.isAppUser() && !bob.getStatusCurrent());
		assertEquals("Busy Last seen 5pm null", bob.getStatusMessage() + " " + bob.getOfftime() + " " + bob.getImageUrl());
		assertFalse(carol.isAppUser());
		// Registered numbers keep the form they have in the contacts, so Bob's has no country
		// code.
		assertEquals(Arrays.asList("+6591234567", "98765432"), ContactClient.ClientNumber);
		assertEquals(Arrays.asList("15550100"), ContactClient.NonCliectNumber);
		// A second call is what fills ClientContact with the app users, in address-book order.
		NGNContacts.ClientContactMgt();
		assertEquals(Arrays.asList(alice, bob), ContactClient.ClientContact);
	}

	@Test
	public void anUnusableReplyFallsBackToTheLastGoodOne() throws Exception {
		register("65", "91234567");
		FakeContacts.add(1, "Alice", new String[] { "+65 9123 4567:2" });
		// A cached reply that is stored before the sync runs.
		Utils.setOffnetworkContact("1@@@@6591234567@@@@1@@@@Cached@@@@Online#", ctx);
		// A wrong password makes the server's reply unusable, so the task has to fall back on the
		// cached one.
		Utils.setLoginCredentials(ME, "wrong", ctx);
		new Contacttask(ctx).Starttask(true);
		// Starttask works in the background; the test polls until the one matched contact appears.
		waitFor(() -> ContactClient.ClientContact != null && ContactClient.ClientContact.size() == 1);
		assertEquals("Cached", NGNContacts.AllNGNContact.get(0).getStatusMessage());
		// The number sent to the server is Alice's, normalised and without the plus.
		assertEquals("6591234567", Settings.CONTACTS);
	}

	@Test
	public void sectionsByInitialWithOneRowPerNameAndALetterBar() {
		NgnContact bobOnline = contact("Bob", "98765432");
		bobOnline.setAppUser(true);
		bobOnline.setStatusCurrent("1");
		// The lower-case "alice" must sort under A, and the two Bobs must collapse into one row.
		List<NgnContact> sorted = Arrays.asList(contact("Anna", "1"), contact("Bob", "2"), bobOnline, contact("alice", "3"));
		ContactPageFragment.MySeparatedListAdapter adapter = new ContactPageFragment.MySeparatedListAdapter(ctx, "");
		adapter.setDataList(sorted);

		// 5 rows: header A, Anna, alice, header B and one Bob.
		assertEquals(5, adapter.getCount());
		assertEquals("A", adapter.getItem(0));
		assertEquals("Anna alice", ((NgnContact) adapter.getItem(1)).getmDisplayName() + " "
				+ ((NgnContact) adapter.getItem(2)).getmDisplayName());
		assertEquals("B", adapter.getItem(3));
		// Of the two Bob entries, the kept row is the online app user.
		assertSame(bobOnline, adapter.getItem(4));
		assertFalse(adapter.isEnabled(0));
		assertTrue(adapter.isEnabled(1));

		ListView list = new ListView(ctx);
		list.setAdapter(adapter);
		SideSelector bar = new SideSelector(ctx, null);
		bar.setListView(list);
		// Gives the 260-pixel-high bar a size so that touch positions map to letters.
		bar.layout(0, 0, 20, 260);
		long t = SystemClock.uptimeMillis();
		// A touch near the bottom of the bar; the test expects it to jump to section 25.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 255, 0));
		// Measuring and laying out the list makes the pending selection take effect, so
		// getFirstVisiblePosition reports it.
		list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 200, 10);
		assertEquals(adapter.getPositionForSection(25), list.getFirstVisiblePosition());
	}
}
