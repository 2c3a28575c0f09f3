package com.selnevex.calls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import bzzstub.CallsApi;

import com.selnevex.AppTestBase;
import com.selnevex.Contacts.ContactClient;
import com.selnevex.Contacts.NGNContacts;
import com.selnevex.Contacts.NgnContact;
import com.selnevex.R;
import com.selnevex.screens.CallLogModifyFragment;
import com.selnevex.service.SipService;
import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** A registered user, the phone's call log and the server's call records. */
public abstract class CallsTestBase extends AppTestBase {

	static final String ME = "6590000001";
	final Context app = RuntimeEnvironment.getApplication();
	CallsApi calls;

	@Before
	public void registeredUser() throws Exception {
		PhoneCallLog.install();
		CallLogModifyFragment.Ahmap = null;
		contacts();
		calls = CallsApi.of(server);
		String[] reply = Utils.RunAPI(Settings.API_URL + "register2.php",
				form("phone", "90000001", "prefix", "65", "country", "Singapore", "deviceID", "t", "firstname", "Me")).split("=");
		Utils.RunAPI(Settings.API_URL + "activate.php", form("phone", "90000001", "prefix", "65", "phone_code", reply[1]));
		Utils.setLoginCredentials(ME, reply[2], app);
		Utils.setUserPin(app, reply[1]);
		Utils.setSIPREGISTER(app, true);
	}

	private static List<NameValuePair> form(String... kv) {
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("key", "YOUR_API_KEY"));
		for (int i = 0; i < kv.length; i += 2) {
			p.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		}
		return p;
	}

	/** The address book as the contact sync leaves it: name, number, app user, online. */
	static void contacts(Object[]... rows) {
		NGNContacts.AllNGNContact = new ArrayList<NgnContact>();
		ContactClient.ClearContactClient();
		for (Object[] r : rows) {
			NgnContact c = new NgnContact();
			c.setmDisplayName((String) r[0]);
			c.setmFirstnumber((String) r[1]);
			c.setMsipNumber((String) r[1]);
			c.setAppUser((Boolean) r[2]);
			c.setStatusCurrent((Boolean) r[3] ? "1" : "0");
			NGNContacts.AllNGNContact.add(c);
		}
		NGNContacts.ClientContactMgt();
	}

	/** The number that the app last asked its SIP service to call since the last look, or null. */
	String placedCall() {
		shadowOf(Looper.getMainLooper()).idle();
		String number = null;
		for (Intent i; (i = shadowOf((Application) app).getNextStartedService()) != null;) {
			if (SipService.ACTION_CALL.equals(i.getAction())) {
				number = i.getStringExtra("number");
			}
		}
		return number;
	}

	static Dialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Clicks the row of a list that shows this text. */
	static void clickRow(ListView list, String text) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View row = a.getView(i, null, list);
			if (row instanceof TextView && ((TextView) row).getText().toString().equals(text)) {
				list.performItemClick(row, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Clicks a row of the option dialog shown last. */
	static void option(String text) {
		clickRow((ListView) dialog().findViewById(R.id.list), text);
	}

	static Intent started(Activity from) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(from).getNextStartedActivity();
	}
}
