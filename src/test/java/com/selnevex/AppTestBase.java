package com.selnevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import bzzstub.AppServer;

import com.selnevex.Contacts.ContactClient;
import com.selnevex.Contacts.NGNContacts;
import com.selnevex.api.SipMessage;
import com.selnevex.screens.CallLogModifyFragment;
import com.selnevex.screens.ContactPageFragment;
import com.selnevex.service.SipService;
import com.selnevex.ui.SipHome;
import com.selnevex.ui.SplashScreen;
import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app-server stand-in on loopback and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected AppServer server;

	@Before
	public void startServer() throws Exception {
		server = new AppServer();
		// Port 0 lets the system pick a free port. The app then talks to whatever URL start()
		// returns.
		Settings.API_URL = server.start(0);
		// SIP traffic is pointed at loopback as well.
		Settings.SIP_SERVER = "127.0.0.1";
	}

	/** The app's static contact and call-log caches outlive a test: each test starts with them empty. */
	@Before
	public void emptyStaticCaches() {
		NGNContacts.AllNGNContact = null;
		NGNContacts.ContactEmailList = null;
		ContactClient.ClientNumber = null;
		ContactClient.ClientContact = null;
		ContactClient.NonCliectNumber = null;
		Settings.CONTACTS = null;
		ContactPageFragment.isBroadcast = false;
		CallLogModifyFragment.Ahmap = null;
	}

	/**
	 * Lets the test's own background work finish on the main looper before the next test starts:
	 * what a background thread posts after the test would otherwise run in the next one.
	 */
	@After
	public void settleAndStopServer() throws InterruptedException {
		long quiet = System.currentTimeMillis();
		// Stops once the main looper has stayed idle for 500 ms, or after 5 s in all, checking
		// every 20 ms. Each time something runs, the quiet period starts over.
		for (long end = quiet + 5000; System.currentTimeMillis() - quiet < 500 && System.currentTimeMillis() < end; Thread.sleep(20)) {
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				quiet = System.currentTimeMillis();
			}
		}
		// The server is stopped only after settling, so requests sent late by background work
		// still get an answer.
		server.stop();
	}

	/** Registers and activates a user at the app server, as the sign-up screens do; returns the password. */
	protected static String register(String prefix, String phone) throws Exception {
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("phone", phone));
		p.add(new BasicNameValuePair("prefix", prefix));
		// The reply is split on "=": element 1 is the phone code and element 2 the password.
		String[] reply = Utils.RunAPI(Settings.API_URL + "register2.php", p).split("=");
		// Activation sends the same phone and prefix again, together with the code.
		p.add(new BasicNameValuePair("phone_code", reply[1]));
		Utils.RunAPI(Settings.API_URL + "activate.php", p);
		return reply[2];
	}

	/** Registers the user and stores the login, code and verified state as the app does; returns the password. */
	protected String signUp(String prefix, String phone) throws Exception {
		String password = register(prefix, phone);
		Context app = RuntimeEnvironment.getApplication();
		// The login is the prefix and the phone number joined with nothing between them, which is
		// also the server's user key.
		Utils.setLoginCredentials(prefix + phone, password, app);
		// The code is taken from the server's own record of the user.
		Utils.setUserPin(app, server.users.get(prefix + phone).code);
		Utils.setSIPREGISTER(app, true);
		return password;
	}

	/** Runs the main looper until the condition holds (background tasks finish on their own threads). */
	protected static void waitFor(BooleanSupplier condition) {
		// Each wait gives up after 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Runs whatever the background threads posted; the sleep below gives those threads
			// time to run.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One more pass runs the work posted in the same step that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that the given one started last, with its intent. */
	protected static <T extends Activity> T follow(Activity from, Class<T> type) {
		return next(from, type).get();
	}

	/** Like follow(), keeping the controller for later lifecycle steps. */
	protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// A missing intent and a different target both fail, and the message names the class that
		// was expected.
		if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " but got " + next);
		}
		return Robolectric.buildActivity(type, next).setup();
	}

	/** Starts the app at its launcher screen (with the intent, if any) and follows the splash to the screen it opens. */
	protected static <T extends Activity> ActivityController<T> startFromLauncher(Intent launch, Class<T> type) {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
		// Same 2300 ms as AppStart, long enough for the splash's delayed start to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
		return next(splash, type);
	}

	/** Starts the app at its launcher screen and follows it to the home screen. */
	protected static ActivityController<SipHome> openHome() {
		return startFromLauncher(null, SipHome.class);
	}

	/** The fragment of the home screen's pager at the position. */
	protected static Fragment page(SipHome home, int position) {
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>".
		return home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks the row of the list at the position as a tap does. */
	protected static void tap(ListView list, int position) {
		// The row view is built fresh through getView, so this works for rows that are off screen.
		// The position is also passed as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the row of a list that shows this text. */
	protected static void clickRow(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Only rows that are themselves TextViews can match.
			if (row instanceof TextView && ((TextView) row).getText().toString().equals(text)) {
				tap(list, i);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The number that the app last asked its SIP service to call since the last look, or null. */
	protected static String placedCall() {
		shadowOf(Looper.getMainLooper()).idle();
		String number = null;
		// Every started-service intent is consumed, so the next call sees only newer ones. If
		// there are several calls, the last one wins.
		for (Intent i; (i = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			if (SipService.ACTION_CALL.equals(i.getAction())) {
				number = i.getStringExtra("number");
			}
		}
		return number;
	}

	/** The messages of the store that match, oldest first. */
	protected static List<SipMessage> rows(String where, String... args) {
		List<SipMessage> out = new ArrayList<SipMessage>();
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(SipMessage.MESSAGE_URI, null, where, args,
				"date ASC")) {
			while (c.moveToNext()) {
				out.add(new SipMessage(c));
			}
		}
		return out;
	}

	/** A GSM SMS-DELIVER PDU from the international number, 7-bit text. */
	protected static byte[] smsDeliverPdu(String from, String text) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// Service-centre length 0, meaning the PDU carries no service-centre address.
		o.write(0);
		// First octet of an SMS-DELIVER: message type 00, with the "no more messages" bit set.
		o.write(4);
		// The address length counts digits, not bytes.
		o.write(from.length());
		// 0x91 marks an international number in the ISDN numbering plan.
		o.write(0x91);
		// An odd digit count is padded with F to fill the last octet.
		String d = from.length() % 2 == 1 ? from + "F" : from;
		for (int i = 0; i < d.length(); i += 2) {
			// Each pair of digits goes in swapped, so "6591" becomes 0x56 0x19.
			o.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
		}
		// Protocol id 0 and data coding 0 (the GSM 7-bit default alphabet), followed by a
		// seven-octet timestamp in swapped semi-octets with zone 0.
		o.write(new byte[] { 0, 0, 0x42, 0x10, 0x10, 0, 0, 0, 0 }, 0, 9);
		// For 7-bit text the user-data length counts characters (septets), not bytes.
		o.write(text.length());
		int acc = 0, bits = 0;
		for (char ch : text.toCharArray()) {
			// Each character's 7 bits go in at the current bit offset. For example, "hi" is 0x68
			// then 0x69<<7, giving 0x34E8; the full low byte E8 is written, and 0x34 is left over.
			// Only characters whose GSM 7-bit code equals ASCII, such as letters and digits, come
			// out right.
			acc |= (ch & 0x7f) << bits;
			for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8) {
				o.write(acc & 0xff);
			}
		}
		// The leftover bits (0x34 for "hi") become a final byte.
		if (bits > 0) {
			o.write(acc);
		}
		return o.toByteArray();
	}
}
