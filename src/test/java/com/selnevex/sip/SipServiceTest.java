package com.selnevex.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import bzzstub.CallsApi;

import com.selnevex.AppTestBase;
import com.selnevex.api.ISipService;
import com.selnevex.api.SipMessage;
import com.selnevex.api.SipProfile;
import com.selnevex.service.DeviceStateReceiver;
import com.selnevex.service.SipNotifications;
import com.selnevex.service.SipService;
import com.selnevex.ui.messages.MessageFragment;
import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;
import com.selnevex.widgets.AccountChooserButton;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import javax.sip.message.Request;

/** The SIP service against kamailio, with a second SIP user (SipPeer) as the other party. */
public class SipServiceTest extends AppTestBase {

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<SipService> service;
	/**
	 * Each peer made through peer() is kept here so that stopAll can unregister it.
	 */
	private final List<SipPeer> peers = new ArrayList<SipPeer>();

	/**
	 * The class rule makes sure kamailio runs before the first test of the class.
	 */
	@ClassRule
	public static final ExternalResource KAMAILIO = SipPeer.KAMAILIO_RUNNING;

	/**
	 * After each test the service is destroyed and every peer takes back its registration.
	 */
	@After
	public void stopAll() throws Exception {
		if (service != null) {
			service.destroy();
		}
		for (SipPeer p : peers) {
			p.close();
		}
	}

	private SipPeer peer(String user) throws Exception {
		SipPeer p = new SipPeer(user);
		peers.add(p);
		return p;
	}

	/** Connectivity comes up: DeviceStateReceiver starts SipService. */
	private ISipService startService() {
		// The receiver is called directly with the connectivity action, and it must ask for
		// SipService to be started.
		new DeviceStateReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SipService.class.getName(), started.getComponent().getClassName());
		// The service is built from the very intent the receiver sent, created and given start id
		// 1. Stub.asInterface over its binder gives the AIDL interface the tests call.
		service = Robolectric.buildService(SipService.class, started).create().startCommand(0, 1);
		return ISipService.Stub.asInterface(service.get().onBind(started));
	}

	private ISipService registered(String phone) throws Exception {
		signUp("65", phone);
		ISipService sip = startService();
		waitFor(() -> Utils.isSipRegisterWithServer(app));
		return sip;
	}

	/**
	 * Waits until the query matches a row, then returns the first one.
	 */
	private static SipMessage waitRow(String where, String... args) {
		waitFor(() -> !rows(where, args).isEmpty());
		return rows(where, args).get(0);
	}

	/** The account that the service makes from the stored login on its own thread. */
	private int accountId() {
		waitFor(() -> new AccountChooserButton(app, null).getSelectedAccount() != null);
		// The id is narrowed to int for the sendMessage calls.
		return (int) new AccountChooserButton(app, null).getSelectedAccount().id;
	}

	private void waitBroadcast(String action) {
		// Scans all broadcasts sent so far, so one sent before the wait began still counts.
		waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction())));
	}

	@Test
	public void verifiedUserRegistersWithTheSipServerUnderItsOwnAccount() throws Exception {
		registered("91000101");
		SipProfile account = new AccountChooserButton(app, null).getSelectedAccount();
		try (Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id),
				null, null, null, null)) {
			assertTrue(c.moveToFirst());
			// The account's user name is the signed-up country code and number joined, here "65"
			// and "91000101".
			assertEquals("6591000101", c.getString(c.getColumnIndex(SipProfile.FIELD_USERNAME)));
			assertEquals("127.0.0.1", c.getString(c.getColumnIndex(SipProfile.FIELD_SIP_SERVER)));
		}
		// kamailio now routes to the app
		assertEquals(200, peer("6591000191").message("6591000101", "hello"));
	}

	@Test
	public void unreachableSipServerLeavesTheAccountUnregisteredAndMessagesFail() throws Exception {
		// The .invalid name never resolves, and it is set before sign-up so that the new account
		// uses it.
		Settings.SIP_SERVER = "sip.nowhere.invalid";
		signUp("65", "91000102");
		ISipService sip = startService();
		// A message is sent even though the account never registered; its row must end as failed,
		// with the text before the first separator as body.
		sip.sendMessage("hi@@I#@@#N#@@#F#@@#O@@id102", "6591000192", accountId());
		SipMessage m = waitRow("type=?", String.valueOf(SipMessage.MESSAGE_TYPE_FAILED));
		assertEquals("hi", m.getBodyContent());
		assertFalse(Utils.isSipRegisterWithServer(app));
	}

	@Test
	public void sentMessageTurnsSentWhenDeliveredAndFailedForAnUnregisteredUser() throws Exception {
		ISipService sip = registered("91000103");
		SipPeer other = peer("6591000193");
		sip.sendMessage("hello there@@I#@@#N#@@#F#@@#O@@id103", "6591000193", accountId());
		// The last field of the body becomes the row's unique_id, which the query matches on.
		SipMessage sent = waitRow("unique_id='id103' AND type=?", String.valueOf(SipMessage.MESSAGE_TYPE_SENT));
		assertTrue(sent.isOutgoing());
		assertEquals("6591000193", sent.getRemoteNumber());
		assertEquals("hello there", sent.getBodyContent());
		Request got = other.next(Request.MESSAGE);
		// The peer gets the body exactly as sent, separators and id included.
		assertEquals("hello there@@I#@@#N#@@#F#@@#O@@id103", new String(got.getRawContent(), "UTF-8"));

		// No peer is registered as 6591000999, so this message must fail.
		sip.sendMessage("anyone?@@I#@@#N#@@#F#@@#O@@id104", "6591000999", accountId());
		SipMessage failed = waitRow("unique_id='id104' AND type=?", String.valueOf(SipMessage.MESSAGE_TYPE_FAILED));
		// The error stored for the failed row is the SIP answer, "404 Not Found".
		assertEquals("404 Not Found", failed.getErrorContent());
	}

	@Test
	public void incomingMessageIsStoredUnreadAndNotifiedUnlessItsThreadIsOnScreen() throws Exception {
		registered("91000104");
		SipPeer other = peer("6591000194");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The 200 here is the app's own answer to the peer's MESSAGE.
		assertEquals(200, other.message("6591000104", "hi!@@I#@@#N#@@#F#@@#O@@id105"));
		SipMessage m = waitRow("sender=? AND read=0", "6591000194");
		assertEquals("hi!", m.getBodyContent());
		assertFalse(m.isOutgoing());
		// The notification is tagged with the sender's number and MESSAGE_NOTIF_ID.
		waitFor(() -> shadowOf(nm).getNotification("6591000194", SipNotifications.MESSAGE_NOTIF_ID) != null);

		// a group message goes to the thread of its member list, under the group name
		String group = "6591000194,6591000104,6591000195";
		// The group thread is marked as on screen before the group message arrives.
		new SipNotifications(app).setViewingMessageFrom(group);
		// The group message appends further fields after the id: the group name, the sender and
		// the member list.
		other.message("6591000104", "all@@I#@@#N#@@#F#@@#O@@id106@#9#@@#9#@Team@#9#@@#9#@6591000194@#9#@@#9#@" + group);
		SipMessage g = waitRow("unique_id='id106'");
		// The row is filed under the member list, with the group name and the real sender kept
		// apart.
		assertEquals(group, g.getRemoteNumber());
		assertEquals("Team", g.getGroupName());
		assertEquals("6591000194", g.getFullFrom());
		// A thread that is on screen gets no notification.
		assertNull(shadowOf(nm).getNotification(group, SipNotifications.MESSAGE_NOTIF_ID));
		// it is stored read, while the peer's own thread, not on screen, stays unread
		assertEquals(1, rows("unique_id='id106' AND read=1").size());
		// A plain message from the same peer goes to its own thread, which is not on screen, so it
		// stays unread.
		other.message("6591000104", "again@@I#@@#N#@@#F#@@#O@@id107");
		waitRow("unique_id='id107' AND read=0");
		// The viewed thread is set through one instance and seen by others, so it is cleared here
		// to keep it out of later tests.
		new SipNotifications(app).setViewingMessageFrom(null);
	}

	@Test
	public void controlMessagesRaiseTheGroupBroadcastsAndAreNotStored() throws Exception {
		registered("91000105");
		SipPeer other = peer("6591000196");
		// The separator for control messages.
		String s = "@##@@##@@##@@##@@##@";
		other.message("6591000105", "UPDATE-GROUP-NAME" + s + "Friends" + s + "6591000196,6591000105" + s);
		// A participants update carries the group name, the old list, the new list and a state
		// text.
		other.message("6591000105", "UPDATE-PARTICIPANTS" + s + "Friends" + s + "6591000196,6591000105" + s
				+ "6591000196,6591000105,6591000197" + s + " added new participant.");
		// Only the second broadcast is awaited, and the loop then also expects the rename raised
		// by the first message.
		waitBroadcast(MessageFragment.UPDATE_PARTICIPANTBroadcast);
		Intent rename = null, added = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (MessageFragment.UPDATE_GROUPBroadcast.equals(i.getAction())) {
				rename = i;
			} else if (MessageFragment.UPDATE_PARTICIPANTBroadcast.equals(i.getAction())) {
				added = i;
			}
		}
		assertEquals("6591000196", rename.getStringExtra("sender"));
		assertEquals("6591000196", added.getStringExtra("sender"));
		assertEquals("6591000196,6591000105", added.getStringExtra("old"));
		assertEquals("6591000196,6591000105,6591000197", added.getStringExtra("new"));
		assertEquals(" added new participant.", added.getStringExtra("state"));
		// Neither control message left a stored row.
		assertEquals(0, rows(null).size());
	}

	@Test
	public void freeCallReachesTheCalleeAndEndsWhenItHangsUpReportingTheData() throws Exception {
		String me = "6591000106";
		registered("91000106");
		SipPeer callee = peer("6591000198");
		// The number is given with a plus, a space and a dash, and the INVITE below must carry
		// only digits. With 0 as the last argument the offer has no video line, while with 1 in
		// the next test it has one.
		Utils.CallSet(null, "+65 9100-0198", app, 0);
		// The call request starts the service again, and this second start command with start id 2
		// hands it over.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		Request invite = callee.next(Request.INVITE);
		assertEquals("6591000198", ((javax.sip.address.SipURI) invite.getRequestURI()).getUser());
		assertFalse(new String(invite.getRawContent(), "UTF-8").contains("m=video"));
		// The peer answers at once, so an ACK from the app shows the call was set up.
		assertNotNull(callee.next(Request.ACK));
		waitBroadcast("com.selnevex.traffic.start");
		// The peer hangs up, and the app answers its BYE with 200.
		assertEquals(200, callee.bye());
		// Usage shows up on the server only some time after the hang-up, so the test waits for it;
		// "O" marks the outgoing call.
		waitFor(() -> !CallsApi.of(server).usage.getOrDefault(me, new ArrayList<>()).isEmpty());
		assertEquals("O", CallsApi.of(server).usage.get(me).get(0).get("type"));
	}

	@Test
	public void headsetButtonEndsThePaidVideoCall() throws Exception {
		registered("91000107");
		// The gateway registers under the number with a leading star, which is also the number
		// dialled.
		SipPeer gateway = peer("*6591000199");
		Utils.CallSet(null, "*6591000199", app, 1);
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		Request invite = gateway.next(Request.INVITE);
		assertTrue(new String(invite.getRawContent(), "UTF-8").contains("m=video"));
		assertNotNull(gateway.next(Request.ACK));
		// A headset-hook key press, sent as an ordered media-button broadcast, must end the call.
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)), null);
		// Ending the call raises the traffic stop broadcast and sends a BYE to the gateway.
		waitBroadcast("com.selnevex.traffic.stop");
		assertNotNull(gateway.next(Request.BYE));
	}

	@Test
	public void incomingCallIsAnsweredWithTheHeadsetButtonAndReportedAsIncoming() throws Exception {
		String me = "6591000108";
		registered("91000108");
		SipPeer caller = peer("6591000188");
		caller.call(me);
		// The app shows the caller's number with "Incoming" in a toast.
		waitFor(() -> "6591000188: Incoming".equals(ShadowToast.getTextOfLatestToast()));
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)), null);
		// Running the main looper lets the answer triggered by the headset button go out.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// answered() waits for the app's 200 and acknowledges it.
		assertEquals(200, caller.answered());
		waitBroadcast("com.selnevex.traffic.start");
		assertEquals(200, caller.bye());
		waitFor(() -> !CallsApi.of(server).usage.getOrDefault(me, new ArrayList<>()).isEmpty());
		// This time the usage record is typed "I", for the call that came in.
		assertEquals("I", CallsApi.of(server).usage.get(me).get(0).get("type"));
	}
}
