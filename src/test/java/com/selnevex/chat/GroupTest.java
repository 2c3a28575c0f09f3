/*
 * Runs group chats through the picker (SipChatUser), group info (GroupDetail) and MessageActivity.
 * Each screen the chat starts for a result is built on its own, and its result code and intent are
 * handed back through receiveResult. MessageFragment.remoteFrom holds the open thread's comma list
 * of members and is read after each step. Renames and new members made by others reach an open
 * chat as broadcasts.
 */
package com.selnevex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selnevex.Contacts.NgnContact;
import com.selnevex.R;
import com.selnevex.home.FakeContacts;
import com.selnevex.screens.GroupDetail;
import com.selnevex.screens.SipChatUser;
import com.selnevex.ui.SipHome;
import com.selnevex.ui.messages.ConversationsListFragment;
import com.selnevex.ui.messages.MessageActivity;
import com.selnevex.ui.messages.MessageFragment;
import com.selnevex.utils.SipChatManage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

public class GroupTest extends ChatTestBase {

	/**
	 * Serves both as the sender key and as the receiver of the group's rows.
	 */
	static final String TRIP = ANN + "," + BOB + "," + ME;

	/**
	 * Answers the contact picker that the chat started: ticks the first contact in the whole list,
	 * each further one after searching its number, and presses add. Rows are drawn into the view of
	 * the row before, as a scrolled list reuses them.
	 */
	private static void pick(MessageActivity chat, String... numbers) {
		ShadowActivity.IntentForResult asked = shadowOf(chat).getNextStartedActivityForResult();
		SipChatUser picker = Robolectric.buildActivity(SipChatUser.class, asked.intent).setup().get();
		waitFor(() -> picker.getListView().getCount() > 0);
		ListView list = picker.getListView();
		View shown = null;
		for (int k = 0; k < numbers.length; k++) {
			// The first number is ticked from the unfiltered list; each further one only after
			// typing it into the search box.
			if (k > 0) {
				((EditText) picker.findViewById(R.id.sip_search)).setText(numbers[k]);
			}
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object row = list.getAdapter().getItem(i);
				// Rows of other types are skipped.
				if (row instanceof NgnContact) {
					shown = list.getAdapter().getView(i, shown, list);
					// Contacts are stored with a leading "+", which is removed before comparing
					// with the bare numbers.
					if (numbers[k].equals(((NgnContact) row).getMsipNumber().replace("+", ""))) {
						list.performItemClick(shown, i, i);
					}
				}
			}
		}
		waitFor(() -> true);
		picker.findViewById(R.id.Add_contact).performClick();
		// The picker's result goes back to the chat that asked for it, as the platform would
		// deliver it.
		shadowOf(chat).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		waitFor(() -> true);
	}

	/**
	 * Set by info and read by answer, so answer must follow the info call for the same
	 * GroupDetail.
	 */
	private Intent askedInfo;

	/** Opens group info from the chat and returns the screen. */
	private GroupDetail info(MessageActivity chat) {
		chat.findViewById(R.id.info).performClick();
		askedInfo = shadowOf(chat).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(GroupDetail.class, askedInfo).setup().get();
	}

	/** Hands what group info answered back to the chat. */
	private void answer(MessageActivity chat, GroupDetail gd) {
		shadowOf(chat).receiveResult(askedInfo, shadowOf(gd).getResultCode(), shadowOf(gd).getResultIntent());
		waitFor(() -> true);
	}

	private void done(MessageActivity chat, GroupDetail gd, int button) {
		gd.findViewById(button).performClick();
		waitFor(() -> true);
		answer(chat, gd);
	}

	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
	}

	private MessageActivity openTrip(SipHome home) {
		// One unread group message makes the conversations tab show exactly one row, which is then
		// tapped.
		message(TRIP, BOB, ME, "hi all", System.currentTimeMillis() - 1000, 0, "Trip");
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
		ConversationsListFragment tab = (ConversationsListFragment) page(home, 1);
		waitFor(() -> tab.getListView().getCount() == 1);
		tab.getListView().performItemClick(null, 0, 0);
		return follow(home, MessageActivity.class);
	}

	@Test
	public void newChatWithSeveralContactsIsAGroupThread() {
		SipHome home = homeWithSip();
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
		home.findViewById(R.id.new_message).performClick();
		MessageActivity chat = follow(home, MessageActivity.class);
		pick(chat, ANN, BOB);
		// Compared as sets because the order of remoteFrom is not checked; ME is always one of the
		// members.
		assertEquals(new HashSet<String>(Arrays.asList(ANN, BOB, ME)),
				new HashSet<String>(Arrays.asList(MessageFragment.remoteFrom.split(","))));
		assertEquals(MessageFragment.Default_GroupName, text(chat, R.id.subject));
		((EditText) chat.findViewById(R.id.embedded_text_editor)).setText("hello all");
		chat.findViewById(R.id.send_button).performClick();
		waitFor(() -> rows("receiver=?", MessageFragment.remoteFrom).size() == 1);
		// The sent row stores "Bzz Group" as the group name, while the subject shows
		// MessageFragment.Default_GroupName.
		assertEquals("Bzz Group", rows("receiver=?", MessageFragment.remoteFrom).get(0).getGroupName());
	}

	@Test
	public void groupInfoListsRenamesAndAddsParticipants() {
		MessageActivity chat = openTrip(homeWithSip());
		GroupDetail gd = info(chat);
		ListView members = (ListView) gd.findViewById(R.id.list);
		// Only Ann and Bob are listed, not ME, and Ann comes first.
		assertEquals(2, members.getAdapter().getCount());
		assertEquals("Ann", ((TextView) members.getAdapter().getView(0, null, members).findViewById(R.id.gp_participants)).getText());
		((EditText) gd.findViewById(R.id.groupEdit)).setText("Trip 2");
		done(chat, gd, R.id.done_app);
		assertEquals("Trip 2", text(chat, R.id.subject));
		assertEquals("Trip 2", SipChatManage.getGroupName(app, TRIP));

		// add_participants answers the chat, which then starts the picker, where CAT is ticked.
		done(chat, info(chat), R.id.add_participants);
		pick(chat, CAT);
		assertEquals(new HashSet<String>(Arrays.asList(ANN, BOB, CAT, ME)),
				new HashSet<String>(Arrays.asList(MessageFragment.remoteFrom.split(","))));
		// The "hi all" row has moved to the new member list.
		assertEquals(1, rows("sender=?", MessageFragment.remoteFrom).size());
		assertEquals("Trip 2", SipChatManage.getGroupName(app, MessageFragment.remoteFrom));
	}

	@Test
	public void groupInfoMailsClearsAndLeaves() throws Exception {
		MessageActivity chat = openTrip(homeWithSip());
		GroupDetail gd = info(chat);
		gd.findViewById(R.id.email_chat).performClick();
		// The started intent wraps the send intent in EXTRA_INTENT, and its EXTRA_STREAM names a
		// file holding the thread's text.
		Intent mail = shadowOf(gd).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new String(Files.readAllBytes(Paths.get(file.getPath())), "UTF-8").contains("hi all"));

		gd.findViewById(R.id.clear_all).performClick();
		confirm();
		assertEquals(0, rows("sender=?", TRIP).size());

		// A new message gives Delete_group something to remove; answering the chat afterwards must
		// finish it.
		message(TRIP, BOB, ME, "again", System.currentTimeMillis(), 0, "Trip");
		gd.findViewById(R.id.Delete_group).performClick();
		confirm();
		assertEquals(0, rows("sender=?", TRIP).size());
		answer(chat, gd);
		assertTrue(chat.isFinishing());
	}

	@Test
	public void pickerSearchPassesOverAnAppUserWithoutName() {
		FakeContacts.install();
		// The only contact is an app user with no name; searching a prefix of its number must show
		// no rows.
		FakeContacts.add(1, null, new String[] { "+" + ANN + ":2" });
		home();
		SipChatUser picker = Robolectric.buildActivity(SipChatUser.class, new Intent().putExtra("remoteNumber", "none")).setup().get();
		((EditText) picker.findViewById(R.id.sip_search)).setText("659");
		assertEquals(0, picker.getListView().getCount());
	}

	@Test
	public void renamesAndNewMembersFromOthersArriveInTheOpenChat() {
		// No SipService here: the updates come only from the store changes and the broadcasts
		// below.
		MessageActivity chat = openTrip(home());
		SipChatManage.updateGroupName("Party", TRIP, app);
		// The store is changed first, and the broadcast then makes the open chat reread the name
		// and show a toast.
		app.sendBroadcast(new Intent(MessageFragment.UPDATE_GROUPBroadcast).putExtra("sender", BOB));
		waitFor(() -> true);
		assertEquals("Party", text(chat, R.id.subject));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" change group name as Party"));

		String bigger = TRIP + "," + CAT;
		SipChatManage.updateParticitpant(bigger, TRIP, "Party", app);
		// The toast is built from the sender's name Bob and the state text; old and new name the
		// member lists.
		app.sendBroadcast(new Intent(MessageFragment.UPDATE_PARTICIPANTBroadcast).putExtra("sender", BOB).putExtra("old", TRIP)
				.putExtra("new", bigger).putExtra("state", " added new participant."));
		waitFor(() -> true);
		assertEquals(bigger, MessageFragment.remoteFrom);
		assertEquals("Bob added new participant.", ShadowToast.getTextOfLatestToast());
		// The moved message shows under the new member list.
		waitFor(() -> list(chat).getCount() == 1);
	}
}
