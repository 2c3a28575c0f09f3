/*
 * Tests the call log tab on Robolectric. Each test seeds calls into the phone's call log through
 * PhoneCallLog and into the app server's records through calls. It then opens SipHome at the log
 * tab and checks the rows, their day headers, paging, and the dialogs and pages a row leads to.
 * The today field is set to local midnight before each test and anchors every seeded time, so the
 * TODAY and YESTERDAY headers hold whatever hour the test runs. Several tests read
 * CallLogModifyFragment.Ahmap, the static row list the tab fills, which AppTestBase empties before
 * each test.
 */
package com.selnevex.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.selnevex.R;
import com.selnevex.screens.CallLogModifyFragment;
import com.selnevex.screens.VoiceCallDetailFragActivity;
import com.selnevex.ui.SipHome;
import com.selnevex.ui.incall.InCallCard;
import com.selnevex.utils.AlertDialogActivity;
import com.selnevex.utils.PreferencesProviderWrapper;
import com.selnevex.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTrafficStats;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

/** The call log tab: the phone's calls and the server's, their options, details and deletion. */
public class CallLogTest extends CallsTestBase {

	static final String ANN = "6591111111";
	/**
	 * Local midnight of the day the test runs; today + 60000 is 00:01 and today - 3600000 is 23:00
	 * the day before.
	 */
	long today;
	SipHome home;

	@Before
	public void startOfToday() {
		Calendar c = Calendar.getInstance();
		// Zeroing every field below the day in the default zone gives the start of the local day,
		// which the tab's TODAY header depends on.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		today = c.getTimeInMillis();
	}

	/** Starts the app as the registered user and opens the call log tab. */
	private ListView openCallLog() {
		// home is kept so tests can switch tabs and read the activities it starts.
		home = openHome().get();
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
		final ListView list = (ListView) home.findViewById(R.id.listview);
		// The tab fills the list in the background; waiting for an adapter and a visible list
		// keeps row lookups from racing the load.
		waitFor(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
		return list;
	}

	/** A row as shown: its day header if it opens a day, and its name. */
	private static String row(ListView list, int i) {
		// A fresh view with no convertView makes the header visibility reflect this position
		// alone, not a recycled row.
		View v = list.getAdapter().getView(i, null, list);
		TextView header = v.findViewById(R.id.view_list_header_title);
		return (header.getVisibility() == View.VISIBLE ? header.getText() + " | " : "") + text(v, R.id.name);
	}

	/** Long-presses the row on screen as a finger does, and returns the menu that opens. */
	private static AlertDialog longPress(ListView list, int position) {
		// getChildAt counts only rows on screen, so the position is shifted by the first visible
		// one; performLongClick needs a view attached to the list.
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private VoiceCallDetailFragActivity detail(int position) {
		// The page finds its row by the Position extra, an index into the rows the tab loaded, so
		// openCallLog must run first.
		Intent i = new Intent(app, VoiceCallDetailFragActivity.class).putExtra("Position", position);
		return Robolectric.buildActivity(VoiceCallDetailFragActivity.class, i).setup().get();
	}

	@Test
	public void phoneAndServerCallsNewestFirstByDayAndPaged() {
		final ListView list = openCallLog();
		assertEquals(0, list.getAdapter().getCount());
		PhoneCallLog.add("6597000001", Calls.OUTGOING_TYPE, 30, today + 120000);
		calls.addCall(ME, "IN", "6597000002", 65, 10240, new Date(today + 60000));
		calls.addCall(ME, "OUT", "6597000003", 5, 0, new Date(today - 3600000));
		// 22 missed calls, 3 to 24 days back and numbered 6598001010 to 6598001031, bring the
		// total to 25 rows.
		for (int i = 0; i < 22; i++) {
			PhoneCallLog.add("65980010" + (10 + i), Calls.MISSED_TYPE, 0, today - (3 + i) * 86400000L);
		}
		// With this flag set, leaving the tab and coming back makes it load again and pick up the
		// rows added after it first opened.
		new PreferencesProviderWrapper(app).setPreferenceBooleanValue("need_load_bzz_call_log", true);
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(0);
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
		waitFor(() -> list.getAdapter().getCount() > 0 && list.getVisibility() == View.VISIBLE);
		// Only the first 20 of the 25 rows are loaded.
		assertEquals(20, list.getAdapter().getCount());
		assertEquals("TODAY | 6597000001", row(list, 0));
		assertEquals("6597000002", row(list, 1));
		// today - 3600000 is 23:00 the previous day, so the server's OUT call opens the YESTERDAY
		// group.
		assertEquals("YESTERDAY | 6597000003", row(list, 2));
		// Older days are headed by the date itself, with two spaces before the year.
		String older = new SimpleDateFormat("EEE, MMM dd  yyyy", Locale.ENGLISH).format(new Date(today - 3 * 86400000L));
		assertEquals(older + " | 6598001010", row(list, 3));

		// Scrolling to the last loaded row loads the remaining 5.
		list.setSelection(19);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(25, list.getAdapter().getCount());
	}

	@Test
	public void rowOptionsDetailsAndDeletion() {
		long phoneCall = PhoneCallLog.add("6597000001", Calls.INCOMING_TYPE, 30, today + 120000);
		calls.addCall(ME, "OUT", ANN, 65, 10240, new Date(today + 60000));
		ListView list = openCallLog();
		contacts(new Object[] { "Ann", ANN, true, true });

		// Row 1 is the server call to Ann, since today + 60000 is older than the phone call at
		// today + 120000; a tap opens the option list.
		tap(list, 1);
		option("Call through Bzz");
		// Call through Bzz hands the SIP service the number prefixed with "*".
		assertEquals("*" + ANN, placedCall());
		tap(list, 1);
		option("Message");
		assertEquals(ANN, shadowOf(home).getNextStartedActivity().getStringExtra("sender"));

		// a long press opens View and Delete, and places no call
		AlertDialog menu = longPress(list, 1);
		assertEquals("View", menu.getListView().getAdapter().getItem(0).toString());
		assertEquals("Delete", menu.getListView().getAdapter().getItem(1).toString());
		tap(menu.getListView(), 0);
		// placedCall drains the started services, so null shows that neither the long press nor
		// View placed a call.
		assertNull(placedCall());
		Dialog info = dialog();
		assertEquals(ANN, text(info.getWindow().getDecorView(), R.id.number));
		assertEquals(new SimpleDateFormat("hh:mm aa").format(new Date(today + 60000)), text(info.getWindow().getDecorView(), R.id.time));
		// 65 seconds shows as 01:05, and 10240 bytes as 10240 / 1024 = 10.00 KB.
		assertEquals("01:05", text(info.getWindow().getDecorView(), R.id.duration));
		assertEquals("10.00 KB", text(info.getWindow().getDecorView(), R.id.dataUsage));
		info.findViewById(R.id.buttonOk).performClick();
		menu = longPress(list, 1);
		assertEquals("Delete", menu.getListView().getAdapter().getItem(1).toString());
		tap(menu.getListView(), 1);
		// Delete removes the row at the app server; the wait ends once the user's server list is
		// empty, leaving one row.
		waitFor(() -> calls.calls.get(ME).isEmpty());
		assertEquals(1, list.getAdapter().getCount());

		// Row 0 is now the phone's incoming call; the asserts expect the Call Info dialog's cancel
		// button to drop it from the list and from the phone's log, looked up by its id.
		tap(list, 0);
		option("Call Info");
		dialog().findViewById(R.id.buttonCancel).performClick();
		assertEquals(0, list.getAdapter().getCount());
		Cursor left = app.getContentResolver().query(Calls.CONTENT_URI, null, Calls._ID + "=" + phoneCall, null, null);
		assertEquals(0, left.getCount());
		left.close();
	}

	@Test
	public void detailPageOfARowAndCreateContact() {
		PhoneCallLog.add("6597000001", Calls.MISSED_TYPE, 0, today + 120000);
		calls.addCall(ME, "IN", "6597000002", 65, 1268000, new Date(today + 60000));
		openCallLog();
		// Row 1 is the server's incoming call, which the page names by the number with a leading
		// +.
		VoiceCallDetailFragActivity page = detail(1);
		View v = page.getWindow().getDecorView();
		assertEquals("+6597000002", text(v, R.id.c_name));
		assertEquals("6597000002", text(v, R.id.number));
		// The time text must equal the Date string the tab stored for the row.
		assertEquals(CallLogModifyFragment.Ahmap.get(1).get("Date"), text(v, R.id.time));
		// 1268000 / 1048576 ≈ 1.209, shown as 1.21 MB.
		assertEquals("Data Used 1.21 MB", text(v, R.id.dataUsage));
		page.findViewById(R.id.Add_contact).performClick();
		Intent add = started(page);
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals("6597000002", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		// Row 0, the missed phone call, used no data.
		assertEquals("Data Used 0.00 KB", text(detail(0).getWindow().getDecorView(), R.id.dataUsage));
	}

	@Test
	public void creditCallToANonUserIsConfirmedUnlessRemembered() {
		calls.addCall(ME, "OUT", "6597000002", 65, 0, new Date(today));
		openCallLog();
		VoiceCallDetailFragActivity page = detail(0);
		page.findViewById(R.id.freecall_btn).performClick();
		option("Call through Bzz");
		// For a number that is no contact, Call through Bzz opens AlertDialogActivity with the
		// number as the code extra instead of calling.
		Intent ask = started(page);
		assertEquals("6597000002", ask.getStringExtra("code"));

		AlertDialogActivity confirm = Robolectric.buildActivity(AlertDialogActivity.class, ask).setup().get();
		((CheckBox) confirm.findViewById(R.id.skip)).setChecked(true);
		// Ticking the box saves remember-me at once, before any button is pressed.
		assertTrue(Utils.getRememberMeState(app));
		confirm.findViewById(R.id.btn_cancel).performClick();
		// Cancel clears it again and places no call.
		assertFalse(Utils.getRememberMeState(app));
		assertNull(placedCall());

		confirm = Robolectric.buildActivity(AlertDialogActivity.class, ask).setup().get();
		((CheckBox) confirm.findViewById(R.id.skip)).setChecked(true);
		// With the box ticked, the dial button places the "*" call and closes the screen.
		confirm.findViewById(R.id.btn_dialog).performClick();
		assertEquals("*6597000002", placedCall());
		assertTrue(confirm.isFinishing());
		confirm = Robolectric.buildActivity(AlertDialogActivity.class).setup().get(); // started with no number
		// Without a code extra the dial button places no call.
		confirm.findViewById(R.id.btn_dialog).performClick();
		assertNull(placedCall());

		// Remembered now, the same choice skips the confirmation and calls at once.
		page.findViewById(R.id.freecall_btn).performClick();
		option("Call through Bzz");
		assertNull(started(page));
		assertEquals("*6597000002", placedCall());
	}

	@Test
	public void serverCallsReadInAnyLocaleAtLocalTime() {
		Locale locale = Locale.getDefault();
		TimeZone zone = TimeZone.getDefault();
		// A German locale and Singapore time check that server times parse regardless of locale
		// and show in local time; finally restores both defaults for later tests.
		Locale.setDefault(Locale.GERMANY);
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"));
		try {
			// 15:45 UTC plus Singapore's 8 hours is 23:45 on Wednesday 5 March.
			calls.addCall(ME, "OUT", "6597000002", 65, 0, new Date(1394034300000L)); // 5 Mar 2014 15:45 UTC
			// 16:00 UTC is midnight on 5 March in Singapore, earlier than the first call, so it
			// sorts second.
			calls.addCall(ME, "MISSED", "6597000003", 0, 0, new Date(1393948800000L)); // 4 Mar 2014 16:00 UTC
			openCallLog();
			TreeMap<String, Object> out = CallLogModifyFragment.Ahmap.get(0);
			// Day and month names stay English under the German default.
			assertEquals("Wed Mar 05  2014 23:45:00 6597000002 OUT", out.get("Date") + " " + out.get("Time") + " "
					+ out.get("Number") + " " + out.get("CallTYPE"));
			assertEquals("6597000003", CallLogModifyFragment.Ahmap.get(1).get("Number"));
		} finally {
			Locale.setDefault(locale);
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void endedCallReportsDataUsedDirectionAndMos() {
		// The start broadcast samples 50000 received and 20000 sent bytes.
		ShadowTrafficStats.setTotalRxBytes(50000);
		ShadowTrafficStats.setTotalTxBytes(20000);
		app.sendBroadcast(new Intent("com.selnevex.traffic.start"));
		shadowOf(Looper.getMainLooper()).idle();
		// The stop broadcast sees 3000 more received and 1000 more sent, 4000 bytes in all.
		ShadowTrafficStats.setTotalRxBytes(53000);
		ShadowTrafficStats.setTotalTxBytes(21000);
		// 8.6 summed over 2 samples reports a mos of 4.3.
		InCallCard.totalMOS = 8.6;
		InCallCard.numberUpdateMos = 2;
		app.sendBroadcast(new Intent("com.selnevex.traffic.stop").putExtra("isRead", true));
		// The report reaches the server from a background thread, so the test waits for the user's
		// entry.
		waitFor(() -> calls.usage.containsKey(ME));
		assertEquals("[{data=4000, type=O, mos=4.3}]", calls.usage.get(ME).toString());
	}
}
