package com.selnevex.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.selnevex.AppTestBase;
import com.selnevex.R;
import com.selnevex.service.DeviceStateReceiver;
import com.selnevex.ui.ScreenHomeDemo;
import com.selnevex.ui.Screen_first;
import com.selnevex.ui.SipHome;
import com.selnevex.ui.SplashScreen;
import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** A new user registers and verifies; later starts route by the stored state. */
public class RegistrationTest extends AppTestBase {

	private final Context app = RuntimeEnvironment.getApplication();

	private Screen_first openForm() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkCountryIso("sg");
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
		return follow(splash, Screen_first.class);
	}

	private void fill(Screen_first form, String name, String number) {
		((EditText) form.findViewById(R.id.Username)).setText(name);
		((EditText) form.findViewById(R.id.phoneNumber_edit)).setText(number);
		form.findViewById(R.id.done_app).performClick();
	}

	private static String lastAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private ScreenHomeDemo register(String name, String number) {
		Screen_first form = openForm();
		fill(form, name, number);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("+65" + number.replaceFirst("^0+", ""), ((TextView) confirm.findViewById(R.id.number)).getText().toString());
		confirm.findViewById(R.id.buttonOk).performClick();
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		return follow(form, ScreenHomeDemo.class);
	}

	@Test
	public void newUserRegistersVerifiesAndReachesHome() {
		ScreenHomeDemo verify = register("Ann", "091234567");
		assertTrue(Utils.isHasPin(app));
		assertEquals("+6591234567", ((TextView) verify.findViewById(R.id.sendto_number)).getText().toString());

		((EditText) verify.findViewById(R.id.verfycode_edit)).setText(server.users.get("6591234567").code);
		verify.findViewById(R.id.Continur_firstbtn_two).performClick();
		waitFor(() -> shadowOf(verify).peekNextStartedActivity() != null);
		follow(verify, SipHome.class);
		assertTrue(Utils.isSIPREGISTER(app));
		waitFor(() -> server.users.get("6591234567").regId != null);

		// a later start goes straight to SipHome
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		follow(splash, SipHome.class);
	}

	@Test
	public void formRejectsMissingNameShortNumberAndNoNetwork() {
		Screen_first form = openForm();
		assertEquals("65", ((EditText) form.findViewById(R.id.prefix_edit)).getText().toString());
		fill(form, " ", "91234567");
		assertEquals("Enter your name.", lastAlert());
		fill(form, "Ann", "12345");
		assertEquals("Enter vaild number", lastAlert());
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		fill(form, "Ann", "91234567");
		assertEquals("No Internet Connection.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wrongOrEmptyCodeIsRefusedAndResendGoesBack() {
		ScreenHomeDemo verify = register("Bob", "98765432");
		verify.findViewById(R.id.Continur_firstbtn_two).performClick();
		assertEquals("Please enter verification code.", lastAlert());
		String code = server.users.get("6598765432").code;
		((EditText) verify.findViewById(R.id.verfycode_edit)).setText(code.equals("0000") ? "1111" : "0000");
		verify.findViewById(R.id.Continur_firstbtn_two).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& lastAlert().equals("Verification code doesn't match."));
		assertFalse(Utils.isSIPREGISTER(app));

		// a start with a pending code shows the verification screen again
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		follow(splash, ScreenHomeDemo.class);

		verify.findViewById(R.id.resend_btn).performClick();
		assertFalse(Utils.isHasPin(app));
		follow(verify, SplashScreen.class);
	}

	@Test
	public void verificationSmsFillsAndSubmitsTheCode() {
		ScreenHomeDemo verify = register("Cy", "81112222");
		String code = server.users.get("6581112222").code;
		byte[] pdu = smsDeliverPdu("Bzz SMS verification code is: " + code);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu });
		new DeviceStateReceiver().onReceive(app, sms);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals(code, ((EditText) verify.findViewById(R.id.verfycode_edit)).getText().toString());
		waitFor(() -> shadowOf(verify).peekNextStartedActivity() != null);
		follow(verify, SipHome.class);
		assertTrue(Utils.isSIPREGISTER(app));
		assertNotNull(Settings.USER_NAME);
	}

	/** A GSM SMS-DELIVER PDU (7-bit alphabet) from +6500000000 with the given text. */
	private static byte[] smsDeliverPdu(String text) {
		byte[] septets = new byte[text.length()];
		for (int i = 0; i < text.length(); i++) {
			septets[i] = (byte) text.charAt(i); // the plain ASCII letters used here keep their codes
		}
		int packedLen = (septets.length * 7 + 7) / 8;
		byte[] head = { 0x00, 0x04, 0x0A, (byte) 0x91, 0x56, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x41, 0x21, 0x01, 0x00, 0x00, 0x00, 0x00, (byte) septets.length };
		byte[] pdu = new byte[head.length + packedLen];
		System.arraycopy(head, 0, pdu, 0, head.length);
		for (int i = 0; i < septets.length; i++) {
			int bit = i * 7;
			int v = septets[i] & 0x7F;
			pdu[head.length + bit / 8] |= (byte) (v << (bit % 8));
			if (bit % 8 > 1) {
				pdu[head.length + bit / 8 + 1] |= (byte) (v >> (8 - bit % 8));
			}
		}
		assertNotNull(SmsMessage.createFromPdu(pdu, "3gpp"));
		return pdu;
	}
}
