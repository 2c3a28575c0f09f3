/*
 * Calls Utils.call_Contact directly on a bare TransparentActivity to check where each chosen
 * option sends a call: a plain SIP call, a "*"-prefixed one, an alert, an invite SMS or nothing.
 * The routing test's steps must keep their order, since remember-me and a zero credit stay set for
 * the steps after them. A second test feeds made-up phone and server rows to Utils.MergeCallLog
 * and prepareCallLogData and checks the merged order and the day headers.
 */
package com.selnevex.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.selnevex.ui.TransparentActivity;
import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;
import com.selnevex.utils.Utils.CustomAlertListItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TreeMap;

/** Where a chosen call goes by the kind of number, the balance and "don't ask again"; how the log is merged and grouped. */
public class CallRulesTest extends CallsTestBase {

	static final String ONLINE = "6591111111", OFFLINE = "6592222222", OTHER = "6593333333";
	Activity host;

	@Before
	public void addressBook() {
		contacts(new Object[] { "Ann", ONLINE, true, true }, new Object[] { "Bob", OFFLINE, true, false });
		// host only serves as the activity that dialogs and started intents attach to.
		host = Robolectric.buildActivity(TransparentActivity.class).setup().get();
	}

	private void choose(String number, boolean freeCall, String row) {
		// The free row is enabled only when freeCall is true, the Bzz row always.
		Utils.call_Contact(new CustomAlertListItem[] { new CustomAlertListItem("Free HD call", 0, freeCall),
				new CustomAlertListItem("Call through Bzz", 0, true) }, null, host, number, freeCall);
		option(row);
	}

	private static AlertDialog alert(String expected) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString(), shadowOf(d).getMessage().toString().contains(expected));
		return d;
	}

	@Test
	public void callRoutingByNumberKindBalanceAndRememberMe() {
		choose(ONLINE, true, "Free HD call");
		assertEquals(ONLINE, placedCall());

		choose(OFFLINE, false, "Free HD call");
		AlertDialog offline = alert("is offline now");
		// An offline user's alert offers no invite; its positive button falls back to a "*" call
		// and opens nothing.
		assertEquals(View.GONE, offline.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("*" + OFFLINE, placedCall());
		assertNull(started(host));

		choose(OTHER, false, "Free HD call");
		// A non-user's alert offers an invite, whose neutral button opens an SMS to the number.
		alert("is not a Bzz user").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals("sms:" + OTHER, started(host).getDataString());

		// With remember-me set, the Bzz choice for a non-user calls at once with no alert.
		Utils.setRememberMe(host, true);
		choose(OTHER, false, "Call through Bzz");
		assertEquals("*" + OTHER, placedCall());
		assertNull(started(host));

		// A zero credit saved to the profile blocks the Bzz call even to an online user.
		Settings.USER_CREDIT = "0.00";
		Utils.saveProfilePrf(host);
		choose(ONLINE, true, "Call through Bzz");
		alert("no Bzz credits");
		assertNull(placedCall());
	}

	private static TreeMap<String, Object> call(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// clear() resets seconds, milliseconds and every other field, so rows differ only by the
		// time given; months are zero-based, hence the Calendar constants.
		c.clear();
		c.set(year, month, day, hour, minute);
		TreeMap<String, Object> row = new TreeMap<String, Object>();
		row.put("Date", c.getTime());
		return row;
	}

	@Test
	public void mergeSortsNewestFirstAndHeadsEachDay() {
		ArrayList<TreeMap<String, Object>> phone = new ArrayList<TreeMap<String, Object>>();
		phone.add(call(2014, Calendar.JANUARY, 5, 10, 0));
		phone.add(call(2014, Calendar.JANUARY, 4, 9, 0));
		ArrayList<TreeMap<String, Object>> server = new ArrayList<TreeMap<String, Object>>();
		server.add(call(2014, Calendar.JANUARY, 5, 8, 30));
		server.add(call(2013, Calendar.JANUARY, 5, 7, 0));
		// Phone rows are passed first; the merge still has to order across both lists.
		ArrayList<TreeMap<String, Object>> rows = Utils.MergeCallLog(phone, server);
		Utils.prepareCallLogData(app, rows);
		StringBuilder shown = new StringBuilder();
		for (TreeMap<String, Object> r : rows) {
			shown.append((Boolean) r.get("IsHeader") ? "| " : "").append(r.get("Date")).append(' ').append(r.get("Time")).append(", ");
		}
		// 10:00 and 08:30 on 5 Jan 2014 share one header, while 5 Jan 2013 gets its own despite
		// the same day and month, so the day comparison includes the year; prepareCallLogData has
		// turned each Date into text with a separate Time.
		assertEquals("| Sun Jan 05  2014 10:00:00, Sun Jan 05  2014 08:30:00, | Sat Jan 04  2014 09:00:00, "
				+ "| Sat Jan 05  2013 07:00:00, ", shown.toString());
	}
}
