/*
 * Checks the contacts tab on the home screen from end to end. Headers are placed by initial and
 * are not clickable. App users show a presence icon and a status line, and other contacts show
 * none. The test also covers search by name, a refresh after Bob registers at the SIP server, and
 * long-click calling. The menu entry opens the screen that lists only app users, and a contact
 * without a name is skipped by the search without a crash.
 */
package com.selnevex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnevex.Contacts.NgnContact;
import com.selnevex.R;
import com.selnevex.screenfavorite.FavoriteFragActivity;
import com.selnevex.ui.SipHome;

import org.junit.Test;

import java.util.List;

public class ContactListTest extends HomeTestBase {

	/**
	 * Joins the rows into one line, contacts by display name and headers in brackets, so a whole
	 * list is compared in one assert.
	 */
	private static String names(List<Object> rows) {
		StringBuilder sb = new StringBuilder();
		for (Object o : rows) {
			sb.append(o instanceof NgnContact ? ((NgnContact) o).getmDisplayName() : "[" + o + "]").append(' ');
		}
		return sb.toString().trim();
	}

	/** The presence icon and status line of a row, as "online/offline/none status". */
	private static String presence(ListView list, int pos) {
		// A new row view is built on each call, so it reflects the adapter's current data after a
		// refresh.
		View row = list.getAdapter().getView(pos, null, list);
		ImageView icon = row.findViewById(R.id.image_arrow);
		TextView status = row.findViewById(R.id.screen_tab_contacts_item_status);
		if (icon.getVisibility() != View.VISIBLE) {
			return "none";
		}
		int res = shadowOf(icon.getDrawable()).getCreatedFromResId();
		return (res == R.drawable.user_online ? "online " : "offline ") + status.getText();
	}

	@Test
	public void contactListShowsSectionsMarksAppUsersSearchesRefreshesAndCalls() throws Exception {
		fillAddressBook();
		// the contacts tab asks once for leave to check the address book
		SipHome home = openContacts();
		ListView list = (ListView) home.findViewById(R.id.screen_tab_contacts_listView);
		assertEquals("[A] Alice Anna [B] Bob [C] Carol", names(rows(list)));
		// Header rows are disabled, so only contact rows take clicks.
		assertTrue(!list.getAdapter().isEnabled(0) && list.getAdapter().isEnabled(1));
		assertEquals("online At work", presence(list, 1));
		// Anna's address-book number lacks the country code, and her row shows no presence icon.
		assertEquals("none", presence(list, 2));
		// Bob is a registered app user but is not online at the SIP server, so he shows offline
		// with the default status text.
		assertEquals("offline Hey there! I am using Bzz", presence(list, 4));

		EditText search = (EditText) home.findViewById(R.id.edit_Auto);
		search.setText("ali");
		assertEquals("[A] Alice", names(rows(list)));
		search.setText("");
		// Clearing the search brings back all 7 rows: headers A, B and C plus Alice, Anna, Bob and
		// Carol.
		assertEquals(7, rows(list).size());

		online("6598765432");
		clickMenu(home, "Refresh");
		// The refresh is asynchronous, so the test polls Bob's row until it turns online.
		waitFor(() -> presence(list, 4).startsWith("online"));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		// A long click on Alice (position 1) calls her number without the plus.
		assertEquals("6591234567", placedCall());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 6, 6);
		// A long click on Carol (position 6) calls her normalised number with a star in front.
		assertEquals("*15550100", placedCall());

		clickMenu(home, "Bzz contacts");
		assertEquals(FavoriteFragActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void searchPassesOverAContactWithoutName() throws Exception {
		// The contact has a phone row but a null display name.
		FakeContacts.add(1, null, new String[] { "+65 9123 4567:2" });
		SipHome home = openContacts();
		((EditText) home.findViewById(R.id.edit_Auto)).setText("659");
		// The search "659" must finish and show nothing, not crash on the missing name.
		assertEquals("", names(rows((ListView) home.findViewById(R.id.screen_tab_contacts_listView))));
	}
}
