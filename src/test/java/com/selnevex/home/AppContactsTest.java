/*
 * Drives the screen that lists only app users, opened from the home menu. It builds the address
 * book, checks that only Alice and Bob appear under their section headers, and filters them by a
 * typed number. It then takes Alice offline at the SIP server, refreshes and waits for her icon to
 * change. Finally it opens Bob's detail screen with his number and a check flag of 1, and expects
 * the refresh-app button to finish the screen.
 */
package com.selnevex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.selnevex.Contacts.NgnContact;
import com.selnevex.R;
import com.selnevex.screenfavorite.FavoriteFragActivity;
import com.selnevex.screens.ContactDetailFragActivity;
import com.selnevex.ui.SipHome;

import org.junit.Test;

public class AppContactsTest extends HomeTestBase {

	/**
	 * Joins the adapter's rows into one line, with contacts by display name and headers in
	 * brackets, for example "[A] Alice [B] Bob", so a whole list is checked with one assert.
	 */
	private static String names(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (Object o : rows(list)) {
			sb.append(o instanceof NgnContact ? ((NgnContact) o).getmDisplayName() : "[" + o + "]").append(' ');
		}
		return sb.toString().trim();
	}

	/**
	 * Builds a fresh row view for the position and checks whether its icon was created from the
	 * online drawable.
	 */
	private static boolean online(ListView list, int pos) {
		ImageView icon = list.getAdapter().getView(pos, null, list).findViewById(R.id.image_arrow);
		return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.user_online;
	}

	@Test
	public void appContactsListOnlyAppUsersWithSearchRefreshAndDetail() throws Exception {
		fillAddressBook();
		SipHome home = openContacts();
		clickMenu(home, "Bzz contacts");
		FavoriteFragActivity fav = follow(home, FavoriteFragActivity.class);
		ListView list = (ListView) fav.findViewById(R.id.screen_tab_contacts_listView);
		// Row 1 is Alice, after the A header.
		assertEquals("[A] Alice [B] Bob", names(list));

		EditText search = (EditText) fav.findViewById(R.id.edit_Auto);
		search.setText("9876");
		assertEquals("[B] Bob", names(list));
		search.setText("");
		assertEquals("[A] Alice [B] Bob", names(list));

		assertTrue(online(list, 1));
		offline("6591234567");
		clickMenu(fav, "Refresh");
		// The refresh ends asynchronously, so the test polls until the four rows are back and
		// Alice's icon no longer shows online.
		waitFor(() -> rows(list).size() == 4 && !online(list, 1));

		// Position 3 is Bob: header A, Alice, header B, Bob.
		list.performItemClick(null, 3, 3);
		Intent detail = shadowOf(fav).getNextStartedActivity();
		assertEquals(ContactDetailFragActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("Bob +6598765432 1", detail.getStringExtra("Name") + " " + detail.getStringExtra("Number") + " "
				+ detail.getIntExtra("check", 0));

		fav.findViewById(R.id.refresh_app).performClick();
		assertTrue(fav.isFinishing());
	}
}
