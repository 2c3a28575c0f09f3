/*
 * Walks through a contact's detail screen opened from the home contact list. For Alice it checks
 * the name, the online presence and one row per number in work-then-mobile order. It then follows
 * each action: the call-options dialog, the chat for an app user's number, the SMS invite for a
 * non-user's number, the mail intent and the edit intent. Next it opens Bob, who is not registered
 * at the SIP server, and expects a free call to report him offline. Last, after Bob's screen is
 * paused and stopped, Alice's still-open screen must still open her chat.
 */
package com.selnevex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.selnevex.R;
import com.selnevex.screens.ContactDetailFragActivity;
import com.selnevex.ui.SipHome;
import com.selnevex.ui.messages.MessageActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ContactDetailTest extends HomeTestBase {

	@Test
	public void detailShowsNumbersWithTypesStatusAndEmailsAndActsOnThem() throws Exception {
		fillAddressBook();
		SipHome home = openContacts();
		ListView list = (ListView) home.findViewById(R.id.screen_tab_contacts_listView);
		// The full list is [A] Alice Anna [B] Bob [C] Carol, so position 1 is Alice.
		list.performItemClick(null, 1, 1);
		ContactDetailFragActivity detail = follow(home, ContactDetailFragActivity.class);

		assertEquals("Alice", text(detail.findViewById(android.R.id.content), R.id.c_name));
		assertEquals("Alice", text(detail.findViewById(android.R.id.content), R.id.header));
		ImageView presence = (ImageView) detail.findViewById(R.id.presence_status);
		assertEquals(R.drawable.user_online, shadowOf(presence.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.freecall_btn).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.message_btn).getVisibility());

		ViewGroup numbers = (ViewGroup) detail.findViewById(R.id.insert_point);
		assertEquals(2, numbers.getChildCount());
		// The work number comes first, even though Alice's address-book entry lists the mobile
		// number first.
		View work = numbers.getChildAt(0), mobile = numbers.getChildAt(1);
		assertEquals("Mobile +6591234567", text(mobile, R.id.text_view) + " " + text(mobile, R.id.status_text));
		assertEquals("Work 62223333", text(work, R.id.text_view) + " " + text(work, R.id.status_text));
		ImageView online = mobile.findViewById(R.id.contact_video);
		assertEquals(R.drawable.user_online, shadowOf(online.getDrawable()).getCreatedFromResId());

		// tap a number: the call options
		mobile.findViewById(R.id.mms_layout_view_parent).performClick();
		// Tapping a number shows a dialog; its list offers three call options.
		Dialog options = ShadowDialog.getLatestDialog();
		assertTrue(options.isShowing());
		assertEquals(3, ((ListView) options.findViewById(R.id.list)).getAdapter().getCount());
		options.dismiss();

		// the chat icon of an app user's number opens the chat
		mobile.findViewById(R.id.message_btn).performClick();
		Intent chat = shadowOf(detail).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
		// The chat is addressed to the number without its leading plus.
		assertEquals("6591234567", chat.getStringExtra("sender"));

		// the other number is offered an SMS invite
		assertEquals(View.VISIBLE, work.findViewById(R.id.invite_text).getVisibility());
		work.findViewById(R.id.message_btn).performClick();
		Intent sms = shadowOf(detail).getNextStartedActivity();
		// The invite opens the SMS app for that number, and the body names the app.
		assertEquals("sms:62223333", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("Bzz"));

		ViewGroup mails = (ViewGroup) detail.findViewById(R.id.insert_email);
		assertEquals("alice@example.org", text(mails.getChildAt(0), R.id.status_text));
		mails.getChildAt(0).findViewById(R.id.mms_layout_view_parent).performClick();
		// The started intent carries the actual mail intent in its EXTRA_INTENT extra, which is
		// where the address is read from.
		Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("alice@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		detail.findViewById(R.id.editC_button).performClick();
		Intent edit = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		// Editing opens the device contact by its contact id, which is 1 for Alice in the fake
		// address book.
		assertEquals("content://com.android.contacts/contacts/1", edit.getDataString());

		// Bob is not registered at the SIP server: offline, and a free call tells so
		list.performItemClick(null, 4, 4);
		// The controller is kept so Bob's screen can later be paused and stopped while Alice's
		// stays open.
		ActivityController<ContactDetailFragActivity> bobShown = next(home, ContactDetailFragActivity.class);
		ContactDetailFragActivity bob = bobShown.get();
		presence = (ImageView) bob.findViewById(R.id.presence_status);
		assertEquals(R.drawable.user_offline, shadowOf(presence.getDrawable()).getCreatedFromResId());
		((ViewGroup) bob.findViewById(R.id.insert_point)).getChildAt(0).findViewById(R.id.mms_layout_view_parent).performClick();
		// The call options dialog is reused; picking the free call for an unregistered user shows
		// an alert instead of calling.
		clickRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list), "Free HD call");
		AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offline).getMessage().toString().contains("is offline now"));

		// back from Bob to Alice: Alice's message button still opens her chat
		bobShown.pause().stop();
		detail.findViewById(R.id.message_btn).performClick();
		assertEquals(MessageActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}
}
