/*
 * Tests what other apps reach through InfoReceiver. A show-options broadcast leads through the
 * launcher's splash to TransparentActivity. Its rows and invite button depend on whether the
 * number is an online user, an offline user, a contact who is no user, or no contact. Chosen
 * options are checked through the calls handed to the SIP service and the activities started. A
 * number query is checked for its reply and for the permission that reply is sent with.
 */
package com.selnevex.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selnevex.Manifest;
import com.selnevex.R;
import com.selnevex.service.InfoReceiver;
import com.selnevex.ui.TransparentActivity;
import com.selnevex.utils.Utils;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The call options that another app asks for through InfoReceiver. */
public class CallOptionsTest extends CallsTestBase {

	/**
	 * UNKNOWN matches no contact; the other three match the entries added before each test.
	 */
	static final String ONLINE = "6591111111", OFFLINE = "6592222222", KNOWN = "6593333333", UNKNOWN = "6594444444";

	@Before
	public void addressBook() {
		// Ann and Bob differ only in the last flag, which the options treat as online versus
		// offline; Cy's first flag is false, and the options treat that number as no app user.
		contacts(new Object[] { "Ann", ONLINE, true, true }, new Object[] { "Bob", OFFLINE, true, false },
				new Object[] { "Cy", KNOWN, false, false });
	}

	/** Another app asks to show the options of a number: InfoReceiver, then the launcher, then TransparentActivity. */
	private TransparentActivity options(String number) {
		app.sendBroadcast(new Intent(InfoReceiver.ACTION_BZZ_CALL_OPTION_SHOW).putExtra("number", number));
		shadowOf(Looper.getMainLooper()).idle();
		// The activity the receiver started is replayed as the splash's intent, which must lead on
		// to TransparentActivity.
		Intent launch = shadowOf((Application) app).getNextStartedActivity();
		return startFromLauncher(launch, TransparentActivity.class).get();
	}

	private static String rows(Activity a) {
		ListView list = a.findViewById(R.id.list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView row = (TextView) list.getAdapter().getView(i, null, list);
			// Grey text (0xFFAAAAAA) is marked so the asserts can tell greyed rows from plain
			// ones.
			sb.append(row.getText()).append(row.getCurrentTextColor() == 0xFFAAAAAA ? " (grey), " : ", ");
		}
		return sb + "invite " + (a.findViewById(R.id.btn_invite).getVisibility() == View.VISIBLE);
	}

	@Test
	public void optionRowsFollowTheKindOfNumber() {
		assertEquals("Free HD call, Call through Bzz, Call through GSM, Message, invite false", rows(options(ONLINE)));
		// The formatted number gets the same rows as OFFLINE, so the plus, space and dash don't
		// stop the contact match.
		assertEquals("Free HD call (grey), Call through Bzz, Call through GSM, Message, invite false",
				rows(options("+65 9222-2222")));
		// A contact who is no user loses Message and gains the invite button.
		assertEquals("Free HD call (grey), Call through Bzz, Call through GSM, invite true", rows(options(KNOWN)));
		// A number in no contact also gets Add contact first.
		assertEquals("Add contact (grey), Free HD call (grey), Call through Bzz, Call through GSM, invite true",
				rows(options(UNKNOWN)));
	}

	@Test
	public void eachOptionDoesItsJob() {
		TransparentActivity a = options(ONLINE);
		ListView list = a.findViewById(R.id.list);
		// Free HD call places the bare number, while Bzz places the "*"-prefixed one.
		clickRow(list, "Free HD call");
		assertEquals(ONLINE, placedCall());
		clickRow(list, "Call through Bzz");
		assertEquals("*" + ONLINE, placedCall());
		clickRow(list, "Call through GSM");
		Intent gsm = started(a);
		assertEquals(Intent.ACTION_CALL, gsm.getAction());
		assertEquals("tel:" + ONLINE, gsm.getDataString());
		clickRow(list, "Message");
		assertEquals(ONLINE, started(a).getStringExtra("sender"));

		TransparentActivity b = options(UNKNOWN);
		// Add contact still works though its row is grey.
		clickRow((ListView) b.findViewById(R.id.list), "Add contact");
		Intent add = started(b);
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals(UNKNOWN, add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		b.findViewById(R.id.btn_invite).performClick();
		Intent sms = started(b);
		assertEquals("sms:" + UNKNOWN, sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("Bzz"));
	}

	@Test
	public void otherAppsGetTheAppUsersNumbers() {
		// Two records with fields split by @@@@ and each ended by #; the expected reply joins
		// their numbers with ':', the first without the leading 0 its record stores.
		Utils.setOffnetworkContact("1@@@@0" + ONLINE + "@@@@1@@@@Hi@@@@Online#1@@@@" + OFFLINE + "@@@@0@@@@Busy@@@@Offline#", app);
		final List<String> replies = new ArrayList<String>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				replies.add(intent.getStringExtra(InfoReceiver.PHONE_NUMBER_EXTRA));
			}
		}, new IntentFilter(InfoReceiver.ACTION_SEND_PHONE_NUMBER), Context.RECEIVER_EXPORTED);
		final List<String> permissions = new ArrayList<String>();
		// The wrapper records the permission each reply is sent with; USE_SIP is expected, so only
		// receivers holding it get the numbers.
		new InfoReceiver().onReceive(new ContextWrapper(app) {
			@Override
			public void sendBroadcast(Intent intent, String receiverPermission) {
				permissions.add(receiverPermission);
				super.sendBroadcast(intent, receiverPermission);
			}
		}, new Intent(InfoReceiver.ACTION_GET_PHONE_NUMBER));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[" + ONLINE + ":" + OFFLINE + "]", replies.toString());
		assertEquals("[" + Manifest.permission.USE_SIP + "]", permissions.toString());
	}
}
