package com.selnevex.more;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.selnevex.AppTestBase;
import com.selnevex.Contacts.ContactClient;
import com.selnevex.Contacts.NGNContacts;
import com.selnevex.R;
import com.selnevex.home.FakeContacts;
import com.selnevex.screens.MorePage;
import com.selnevex.ui.SipHome;
import com.selnevex.ui.SplashScreen;
import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A registered user "6582220000" with an empty address book. */
public abstract class MoreTestBase extends AppTestBase {

	static final String ME = "6582220000";

	protected Context app;
	protected String password;

	@Before
	public void registered() throws Exception {
		app = RuntimeEnvironment.getApplication();
		NGNContacts.AllNGNContact = null;
		NGNContacts.ContactEmailList = null;
		ContactClient.ClientNumber = null;
		ContactClient.ClientContact = null;
		ContactClient.NonCliectNumber = null;
		Settings.CONTACTS = null;
		FakeContacts.install();
		password = register("65", "82220000");
		Utils.setLoginCredentials(ME, password, app);
		Utils.setUserPin(app, "1234");
		Utils.setSIPREGISTER(app, true);
	}

	/** Registers and activates a user at the app server; returns the password. */
	protected static String register(String prefix, String phone) throws Exception {
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("phone", phone));
		p.add(new BasicNameValuePair("prefix", prefix));
		String[] reply = Utils.RunAPI(Settings.API_URL + "register2.php", p).split("=");
		p.add(new BasicNameValuePair("phone_code", reply[1]));
		Utils.RunAPI(Settings.API_URL + "activate.php", p);
		return reply[2];
	}

	/** Starts the app at its launcher screen and follows it to the home screen. */
	protected static ActivityController<SipHome> openHome() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
		return next(splash, SipHome.class);
	}

	/** Taps the More tab (the pager's fourth page) and returns its page. */
	protected static MorePage moreTab(SipHome home) {
		home.getSupportActionBar().setSelectedNavigationItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		return (MorePage) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
	}

	/** Like follow(), keeping the controller for later lifecycle steps. */
	protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next == null ? null : next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup();
	}

	/** Back from another app: the screen is stopped and started again. */
	protected static void comeBack(ActivityController<?> c) {
		c.pause().stop().restart().resume();
	}

	/** Waits for an alert dialog and returns its message. */
	protected static String dialog() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog.reset();
		return String.valueOf(shadowOf(d).getMessage());
	}
}
