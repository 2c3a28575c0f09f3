/*
 * Covers the invite screens reached from the More tab. In the SMS invite, the e-mail invite and
 * the e-mail referral screen, a tick on a row followed by the send button opens the SMS or mail
 * app for the ticked contacts. When the screen comes back from that app, it reports the invited
 * numbers or addresses to the server and shows a toast. The share button goes only to an app that
 * is installed. Setup registers Cara as an app user, so Bob, who has an e-mail address, is the one
 * contact left to invite.
 */
package com.selnevex.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import bzzstub.MoreApi;

import com.selnevex.Contacts.ContactClient;
import com.selnevex.Contacts.NGNContacts;
import com.selnevex.R;
import com.selnevex.home.FakeContacts;
import com.selnevex.screens.InvitePage;
import com.selnevex.screens.ReferralEmail;
import com.selnevex.screens.ReferralEmailInvite;
import com.selnevex.screens.ReferrelInvite;
import com.selnevex.ui.SipHome;
import com.selnevex.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

public class InviteTest extends MoreTestBase {

	@Before
	public void addressBook() throws Exception {
		register("65", "91230002");
		FakeContacts.add(1, "Bob", new String[] { "+65 9123 0001:2" }, "bob@mail.example");
		FakeContacts.add(2, "Cara", new String[] { "+65 9123 0002:2" });
		Utils.setGetApiContact(app, true);
	}

	private InvitePage invitePage() {
		// Opens the home screen and reaches the invite page through the More tab's invite item.
		ActivityController<SipHome> c = openHome();
		moreTab(c.get()).getView().findViewById(R.id.more_invite_ppl).performClick();
		return next(c.get(), InvitePage.class).get();
	}

	/** Waits for the list of one row, ticks it and presses Send. */
	private static void tickAndSend(ActivityController<? extends android.app.ListActivity> c) {
		// The list loads asynchronously; one row means only Bob, the contact who is not an app
		// user.
		ListView list = c.get().getListView();
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.check_box)).performClick();
		c.get().findViewById(R.id.buttonOk).performClick();
	}

	/** Back from the SMS or e-mail app, the screen reports the invited ones to the server. */
	private void backFromTheOtherApp(ActivityController<?> c, String toast) {
		// Resuming the screen triggers the report, which runs after a delay; the test advances the
		// clock by 1.6 seconds and then polls for the toast.
		comeBack(c);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void smsInviteToANonUserOpensTheSmsAppAndIsRecorded() {
		InvitePage invite = invitePage();
		invite.findViewById(R.id.more_sendSms).performClick();
		ActivityController<ReferrelInvite> c = next(invite, ReferrelInvite.class);
		tickAndSend(c);
		Intent sms = shadowOf(c.get()).getNextStartedActivity();
		// The SMS goes to Bob's number with its plus.
		assertEquals("sms:+6591230001", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").startsWith("Hey, I've been using Bzz"));
		backFromTheOtherApp(c, "Message sent successfully");
		// The server records the referral under the user's own number, with the invited number
		// stored without a plus.
		assertEquals(Arrays.asList("6591230001"), MoreApi.of(server).referrals.get(ME));
		ListView list = c.get().getListView();
		// The adapter reads this shared list when it builds a row, so a number that matches no
		// loaded contact is shown as the number itself.
		ContactClient.NonCliectNumber.add("+6590000000"); // a number no loaded contact has
		assertEquals("+6590000000", text(list.getAdapter().getView(1, null, list), R.id.text_number));
	}

	@Test
	public void aTickScrolledOffTheListIsClearedOnceTheInviteIsReported() {
		// Adds 20 more contacts who are not app users, with numbers +65 9123 0010 to +65 9123
		// 0029; with Bob that makes 21 rows.
		for (int i = 10; i < 30; i++)
			FakeContacts.add(i, "Zed " + i, new String[] { "+65 9123 00" + i + ":2" });
		ActivityController<ReferrelInvite> c = Robolectric.buildActivity(ReferrelInvite.class).setup();
		ListView list = c.get().getListView();
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 21);
		((CheckBox) list.getAdapter().getView(20, null, list).findViewById(R.id.check_box)).performClick();
		c.get().findViewById(R.id.buttonOk).performClick();
		backFromTheOtherApp(c, "Message sent successfully");
		// After the report, building row 20 again must show it unticked.
		assertFalse(((CheckBox) list.getAdapter().getView(20, null, list).findViewById(R.id.check_box)).isChecked());
	}

	@Test
	public void emailScreenMailsTheTickedAddressesAndClearsReusedRows() {
		// Dan is another contact who is not an app user and has no e-mail, which gives 2 rows with
		// Bob.
		FakeContacts.add(3, "Dan", new String[] { "+65 9123 0003:2" });
		ActivityController<ReferralEmail> c = Robolectric.buildActivity(ReferralEmail.class).setup();
		ListView list = c.get().getListView();
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// Sets Bob's addresses on the loaded contact directly, so the row reads them from there.
		NGNContacts.getfromALLNgnContact("+6591230001").setmEmails(Arrays.asList("bob@mail.example"));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("bob@mail.example", text(row, R.id.text_number));
		((CheckBox) list.getAdapter().getView(1, row, list).findViewById(R.id.check_box)).performClick();
		// The test expects the reused view to show neither name nor address left over from Bob's
		// row.
		assertEquals("", text(row, R.id.text_view) + text(row, R.id.text_number));
		((CheckBox) list.getAdapter().getView(0, row, list).findViewById(R.id.check_box)).performClick();
		c.get().findViewById(R.id.refresh).performClick();
		assertEquals("mailto:bob@mail.example", shadowOf(c.get()).getNextStartedActivity().getDataString());
		backFromTheOtherApp(c, "Message sent successfully");
		assertEquals(Arrays.asList("bob@mail.example"), MoreApi.of(server).referrals.get(ME));
	}

	@Test
	public void emailInviteOpensTheMailAppAndIsRecorded() {
		InvitePage invite = invitePage();
		invite.findViewById(R.id.more_contactUs).performClick();
		ActivityController<ReferralEmailInvite> c = next(invite, ReferralEmailInvite.class);
		// The e-mail list is loaded after a delay, so the clock is advanced before the rows are
		// awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		tickAndSend(c);
		Intent mail = shadowOf(c.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("bob@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		backFromTheOtherApp(c, "Referral sent successfully");
		assertEquals(Arrays.asList("bob@mail.example"), MoreApi.of(server).referrals.get(ME));
	}

	@Test
	public void emailListShowsWhenEmptyAndARowTicksItsOwnAddress() {
		// An empty cached list stands for an earlier visit that found no address; the screen must
		// not be left showing a dialog.
		NGNContacts.ContactEmailList = new ArrayList<String>(); // a former visit found no address
		ActivityController<ReferralEmailInvite> c = Robolectric.buildActivity(ReferralEmailInvite.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Clearing the cache makes the screen load the address book again when it comes back.
		NGNContacts.ContactEmailList = null;
		FakeContacts.add(3, "Dan", new String[] { "+65 9123 0003:2" }, "dan@mail.example");
		comeBack(c);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		ListView list = c.get().getListView();
		View row = list.getAdapter().getView(0, null, list);
		((CheckBox) list.getAdapter().getView(1, row, list).findViewById(R.id.check_box)).performClick();
		c.get().findViewById(R.id.buttonOk).performClick();
		Intent mail = shadowOf(c.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("dan@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void shareGoesToTheInstalledAppOnly() throws Exception {
		// Registers an installed app that accepts plain-text sends, so the share has a target.
		ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.Composer");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(twitter);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("text/plain");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(twitter, send);

		InvitePage invite = Robolectric.buildActivity(InvitePage.class).setup().get();
		invite.findViewById(R.id.more_invitePeople).performClick();
		Intent shared = shadowOf(invite).getNextStartedActivity();
		// The share intent is addressed straight to that installed app.
		assertEquals(twitter, shared.getComponent());
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("http://link.example/invite"));
		invite.findViewById(R.id.more_smsHistory).performClick();
		// The other share item, whose app is not installed, only shows a toast.
		assertEquals("Please install the app from google playstore", ShadowToast.getTextOfLatestToast());
	}
}
