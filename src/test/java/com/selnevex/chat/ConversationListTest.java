/*
 * Checks the conversations tab of the home screen. It shows one row per thread, newest first, with
 * the name in capitals, "Image" for a photo body, a 12-hour time and a bold name while the thread
 * has an unread message. Typing in the search box filters the rows, and tapping a row opens that
 * thread's chat.
 */
package com.selnevex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selnevex.R;
import com.selnevex.ui.SipHome;
import com.selnevex.ui.messages.ConversationsListFragment;
import com.selnevex.ui.messages.MessageActivity;

import org.junit.Test;

public class ConversationListTest extends ChatTestBase {

	@Test
	public void oneRowPerThreadWithNameLastMessageDateAndUnreadMark() {
		long now = System.currentTimeMillis();
		message(ANN, ANN, ME, "first", now - 9000, 0, null);
		message("SELF", "SELF", ANN, "hello there", now - 5000, 1, null);
		message("SELF", "SELF", NON_USER, "see you", now - 3000, 1, null);
		// A group thread keyed by its member list, from Bob and named "Trip", whose body is a
		// photo message.
		message(BOB + "," + CAT + "," + ME, BOB, ME, "ImageFile@@!@!!@!@@x@@!@!!@!@@y@@!@!!@!@@1.png", now - 1000, 1, "Trip");
		SipHome home = home();
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
		ConversationsListFragment tab = (ConversationsListFragment) page(home, 1);
		// Four messages make three threads: ANN (two messages), NON_USER and the group.
		waitFor(() -> tab.getListView().getCount() == 3);
		ListView list = tab.getListView();

		assertEquals("TRIP", text(list, 0, R.id.from));
		assertEquals("Image", text(list, 0, R.id.subject));
		// The non-user's row takes the address-book name Dan, in capitals.
		assertEquals("DAN", text(list, 1, R.id.from));
		assertEquals("ANN", text(list, 2, R.id.from));
		assertEquals("hello there", text(list, 2, R.id.subject));
		assertEquals(new java.text.SimpleDateFormat("hh:mm aa").format(new java.util.Date(now - 5000)), text(list, 2, R.id.date));
		// Ann's row is bold for the unread "first", even though the newest message there is an
		// own, read one.
		assertTrue(bold(list, 2));
		assertTrue(!bold(list, 1));

		((EditText) tab.getView().findViewById(R.id.search_text)).setText("an");
		waitFor(() -> list.getCount() == 2);
		assertEquals("ANN", text(list, 1, R.id.from));

		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
		// After filtering, row 0 is Dan, so the chat opens with NON_USER as sender.
		assertEquals(NON_USER, open.getStringExtra("sender"));
	}

	private static CharSequence view(ListView list, int row, int id) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText();
	}

	private static String text(ListView list, int row, int id) {
		return view(list, row, id).toString();
	}

	private static boolean bold(ListView list, int row) {
		CharSequence name = view(list, row, R.id.from);
		// A plain String is not Spanned and counts as not bold; otherwise any StyleSpan on the
		// name counts.
		return name instanceof Spanned && ((Spanned) name).getSpans(0, name.length(), StyleSpan.class).length > 0;
	}
}
