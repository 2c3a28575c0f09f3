/*
 * Sends each broadcast the app's device-state receiver handles and checks what follows.
 * Connectivity and boot start the SIP service unless the user has quit, and boot also opens the
 * splash screen. The test also covers account activation, the nightly update, SMS storage that
 * depends on the SMS setting, and delivery and sent notices for SMS. send is used for every
 * broadcast and idles the main looper, so the receiver has finished before each assert.
 */
package com.selnevex.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.selnevex.AppTestBase;
import com.selnevex.api.SipMessage;
import com.selnevex.api.SipProfile;
import com.selnevex.service.SipService;
import com.selnevex.ui.SplashScreen;
import com.selnevex.utils.PreferencesProviderWrapper;
import com.selnevex.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** What DeviceStateReceiver does with each broadcast it is declared for. */
public class DeviceEventsTest extends AppTestBase {

	private final Application app = RuntimeEnvironment.getApplication();

	private void send(Intent i) {
		// The broadcast is limited to the app's package and sent ordered with an OK result code;
		// idling the main looper then delivers it.
		app.sendOrderedBroadcast(i.setPackage(app.getPackageName()), null, null, null, Activity.RESULT_OK, null, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String startedService() {
		Intent i = shadowOf(app).getNextStartedService();
		// Returns null when no service was started, which is what assertNull checks after the user
		// has quit.
		return i == null ? null : i.getComponent().getClassName();
	}

	private Cursor messages(String where, String... args) {
		// Queries the app's message provider with a where clause and its arguments.
		return app.getContentResolver().query(SipMessage.MESSAGE_URI, null, where, args, null);
	}

	@Test
	public void connectivityAndBootStartTheSipServiceUnlessTheUserQuit() {
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(SipService.class.getName(), startedService());
		// Once this preference is true, a connectivity change must not start the service.
		new PreferencesProviderWrapper(app).setPreferenceBooleanValue("has_been_quit", true);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertNull(startedService());
		new PreferencesProviderWrapper(app).setPreferenceBooleanValue("has_been_quit", false);
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(SipService.class.getName(), startedService());
		// Boot also starts the splash screen.
		assertEquals(SplashScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void accountActivationUpdatesTheAccountAndNightlyUpdateGoesToTheInstaller() {
		// Grants the permission before the activation broadcast is sent.
		shadowOf(app).grantPermissions("android.permission.CONFIGURE_SIP");
		ContentValues v = new ContentValues();
		v.put(SipProfile.FIELD_ACTIVE, 1);
		v.put(SipProfile.FIELD_USERNAME, "6582220000");
		// The new account's id is the last segment of the URI the insert returns.
		long id = Long.parseLong(app.getContentResolver().insert(SipProfile.ACCOUNT_URI, v).getLastPathSegment());
		// Sending active=false must write 0 into that account's active field.
		send(new Intent("com.selnevex.accounts.activate").putExtra("id", id).putExtra("active", false));
		Cursor c = app.getContentResolver().query(SipProfile.ACCOUNT_URI, null, "_id=?", new String[] { "" + id }, null);
		c.moveToFirst();
		assertEquals(0, c.getInt(c.getColumnIndex(SipProfile.FIELD_ACTIVE)));
		c.close();
		// Activation also starts the SIP service.
		assertEquals(SipService.class.getName(), startedService());

		Uri apk = Uri.parse("file:///sdcard/Download/bzz-update.apk");
		// The nightly-update broadcast must open the installer for the given file with the
		// package-archive MIME type.
		send(new Intent("com.selnevex.action.APPLY_NIGHTLY").putExtra(Intent.EXTRA_STREAM, apk));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(apk + " application/vnd.android.package-archive", install.getData() + " " + install.getType());
	}

	@Test
	public void smsIsKeptOnlyWhenSmsIsOnAndSentOnesAreRecorded() {
		Intent in = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// Two PDUs from the same sender make up one message, so the body stored is "Hi from Bob".
		in.putExtra("pdus", new Object[] { smsDeliverPdu("6591234567", "Hi from "), smsDeliverPdu("6591234567", "Bob") });
		send(in);
		Cursor none = messages("sender=?", "6591234567");
		// While the SMS setting is off, an incoming SMS is not stored.
		assertEquals(0, none.getCount());
		none.close();
		Utils.setSMSState(app, true);
		send(in);
		Cursor kept = messages("sender=?", "6591234567");
		kept.moveToFirst();
		assertEquals("Hi from Bob", kept.getString(kept.getColumnIndex(SipMessage.FIELD_BODY)));
		kept.close();

		ContentValues out = new ContentValues();
		out.put(SipMessage.FIELD_FROM, SipMessage.SELF);
		out.put(SipMessage.FIELD_TO, "6591234567");
		out.put(SipMessage.FIELD_UNIQUE_ID, "u42");
		out.put(SipMessage.FIELD_STATUS, SipMessage.STATUS_SENT);
		app.getContentResolver().insert(SipMessage.MESSAGE_URI, out);
		// The delivered notice finds the sent message by its unique id and sets its status to
		// delivered.
		send(new Intent("com.selnevex.SMS_DELIVERED").putExtra("EXTRA_SMS_ID", "u42"));
		Cursor delivered = messages("unique_id=?", "u42");
		delivered.moveToFirst();
		assertEquals(SipMessage.STATUS_DELIVERED, delivered.getInt(delivered.getColumnIndex(SipMessage.FIELD_STATUS)));
		delivered.close();

		ContentValues sms = new ContentValues();
		sms.put("address", "6591234567");
		sms.put("body", "On my way");
		// The sent notice must write the SMS into the system's sent box.
		send(new Intent("com.selnevex.SMS_SENT").putExtra("EXTRA_SMS", sms));
		// Keeps the last recorded insert, which is the one the sent notice made.
		ShadowContentResolver.InsertStatement last = null;
		for (ShadowContentResolver.InsertStatement s : shadowOf(app.getContentResolver()).getInsertStatements()) {
			last = s;
		}
		assertEquals("content://sms/sent On my way", last.getUri() + " " + last.getContentValues().getAsString("body"));
	}
}
