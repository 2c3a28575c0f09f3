/*
 * Drives MessageActivity on screen. Opening a thread marks its incoming texts read, a sent text is
 * stored trimmed as outgoing, and rows inserted into the store while the chat is open appear in
 * its list. A number that is no app user gets an SMS only while the SMS setting is on. The file
 * also covers the emoji grid and deleting selected messages.
 */
package com.selnevex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.telephony.SmsManager;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.selnevex.R;
import com.selnevex.api.SipMessage;
import com.selnevex.ui.messages.MessageActivity;
import com.selnevex.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends ChatTestBase {

	private static void send(MessageActivity chat, String text) {
		((EditText) chat.findViewById(R.id.embedded_text_editor)).setText(text);
		chat.findViewById(R.id.send_button).performClick();
		waitFor(() -> true);
	}

	@Test
	public void openedThreadIsReadSentAndIncomingTextsShowInIt() {
		long now = System.currentTimeMillis();
		// read 0 stores both texts unread; opening the chat must leave none unread.
		message(ANN, ANN, ME, "one", now - 5000, 0, null);
		message(ANN, ANN, ME, "two", now - 4000, 0, null);
		MessageActivity chat = chat(homeWithSip(), ANN);
		ListView list = list(chat);
		waitFor(() -> list.getCount() == 2);
		assertEquals(0, rows("sender=? AND read=0", ANN).size());

		send(chat, "hi there ");
		waitFor(() -> list.getCount() == 3);
		// Incoming rows have ME as receiver, so the only row with receiver ANN is the one just
		// sent.
		SipMessage sent = rows("receiver=?", ANN).get(0);
		assertTrue(sent.isOutgoing());
		// The trailing space typed in "hi there " is trimmed before storing.
		assertEquals("hi there", sent.getBodyContent());

		// Inserted straight into the store while the chat is open; the list reaching 4 shows the
		// screen follows store changes.
		message(ANN, ANN, ME, "three", System.currentTimeMillis(), 0, null);
		waitFor(() -> list.getCount() == 4);
	}

	@Test
	public void nonUserGetsAnSmsWhenSmsIsOnAndARefusalWhenOff() {
		MessageActivity chat = chat(homeWithSip(), NON_USER);
		Utils.setSMSState(app, true);
		send(chat, "are you there");
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(NON_USER, sms.getDestinationAddress());
		assertEquals("are you there", sms.getText());
		// The sent PendingIntent carries the message as ContentValues under EXTRA_SMS. The
		// delivery intent carries EXTRA_SMS_ID, which must equal the unique_id of the stored row.
		ContentValues forSmsApp = (ContentValues) shadowOf(sms.getSentIntent()).getSavedIntent().getExtras().get("EXTRA_SMS");
		assertEquals(NON_USER, forSmsApp.getAsString("address"));
		String id = shadowOf(sms.getDeliveryIntent()).getSavedIntent().getStringExtra("EXTRA_SMS_ID");
		try (Cursor c = app.getContentResolver().query(SipMessage.MESSAGE_URI, null, "receiver=? AND body=? AND unique_id=?",
				new String[] { NON_USER, "are you there", id }, null)) {
			assertEquals(1, c.getCount());
		}
		waitFor(() -> list(chat).getCount() == 1);

		Utils.setSMSState(app, false);
		send(chat, "hello?");
		// With SMS off a toast appears and nothing is sent: the last sent text is still the first
		// one.
		assertEquals("SMS feature was turned off", ShadowToast.getTextOfLatestToast());
		assertEquals("are you there", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void emojiFromTheGridIsInsertedAsItsPicture() {
		MessageActivity chat = chat(home(), ANN);
		chat.findViewById(R.id.emotionButton).performClick();
		GridView grid = (GridView) chat.findViewById(R.id.gridview1);
		// The first grid cell inserts ":-)" as text, with one ImageSpan over its three characters.
		grid.performItemClick(null, 0, 0);
		EditText input = (EditText) chat.findViewById(R.id.embedded_text_editor);
		assertEquals(":-)", input.getText().toString());
		assertEquals(1, input.getText().getSpans(0, 3, ImageSpan.class).length);
	}

	@Test
	public void selectedMessagesAreDeleted() {
		long now = System.currentTimeMillis();
		message(ANN, ANN, ME, "ok", now - 3000, 1, null);
		message(ANN, ANN, ME, "no", now - 2000, 1, null);
		message(ANN, ANN, ME, "ok", now - 1000, 1, null);
		MessageActivity chat = chat(home(), ANN);
		ListView list = list(chat);
		waitFor(() -> list.getCount() == 3);
		chat.findViewById(R.id.Chat_option).performClick();
		// "Delete" switches the list into selection mode, so every row shows its checkbox.
		choose("Delete");
		View[] rows = new View[3];
		for (int i = 0; i < 3; i++) {
			// A null convertView makes getView build a fresh view for each row.
			rows[i] = list.getAdapter().getView(i, null, list);
			assertEquals(View.VISIBLE, rows[i].findViewById(R.id.checkBox).getVisibility());
			rows[i].findViewById(R.id.checkBox).performClick();
		}
		// All three are ticked, then the newest "ok" is unticked. The older "ok" and "no" go,
		// leaving only the message dated now - 1000.
		rows[2].findViewById(R.id.checkBox).performClick(); // changed mind on the last "ok"
		assertTrue(!((CheckBox) rows[2].findViewById(R.id.checkBox)).isChecked());
		chat.findViewById(R.id.del).performClick();
		waitFor(() -> list.getCount() == 1);
		assertEquals(now - 1000, rows("sender=?", ANN).get(0).getDate());
	}
}
