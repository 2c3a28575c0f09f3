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
import android.telephony.TelephonyManager;
import android.view.View;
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
		return startFromLauncher(null, Screen_first.class).get();
	}

	private void fill(Screen_first form, String name, String number) {
		((EditText) form.findViewById(R.id.Username)).setText(name);
		((EditText) form.findViewById(R.id.phoneNumber_edit)).setText(number);
		form.findViewById(R.id.done_app).performClick();
	}

	private static String lastAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private ScreenHomeDemo registerThroughTheForm(String name, String number) {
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
		ScreenHomeDemo verify = registerThroughTheForm("Ann", "091234567");
		assertTrue(Utils.isHasPin(app));
		assertEquals("+6591234567", text(verify, R.id.sendto_number));

		((EditText) verify.findViewById(R.id.verfycode_edit)).setText(server.users.get("6591234567").code);
		verify.findViewById(R.id.Continur_firstbtn_two).performClick();
		waitFor(() -> shadowOf(verify).peekNextStartedActivity() != null);
		follow(verify, SipHome.class);
		assertTrue(Utils.isSIPREGISTER(app));
		waitFor(() -> server.users.get("6591234567").regId != null);

		// a later start goes straight to SipHome
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		follow(splash, SipHome.class);
		assertTrue(splash.isFinishing()); // back from home does not come to the splash, which would open home again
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
	public void prefixWithPlusIsStrippedAndAFailedRequestIsShown() {
		Screen_first form = openForm();
		((EditText) form.findViewById(R.id.prefix_edit)).setText("+65");
		fill(form, "Ann", "+6591234567");
		assertEquals("91234567", Settings.PREFIX_PHONE);
		Settings.API_URL = "http://127.0.0.1:1/API/"; // nothing listens there
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && lastAlert().equals("Please try later."));
		assertEquals(View.VISIBLE, form.findViewById(R.id.screen_home_layout).getVisibility());
	}

	@Test
	public void wrongOrEmptyCodeIsRefusedAndResendGoesBack() {
		ScreenHomeDemo verify = registerThroughTheForm("Bob", "98765432");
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
		ScreenHomeDemo verify = registerThroughTheForm("Cy", "81112222");
		String code = server.users.get("6581112222").code;
		byte[] pdu = smsDeliverPdu("6500000000", "Bzz SMS verification code is: " + code);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu });
		new DeviceStateReceiver().onReceive(app, sms);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals(app.getPackageName(), shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "com.selnevex.APP.BroadcastSMS".equals(i.getAction())).findFirst().get().getPackage());
		assertEquals(code, ((EditText) verify.findViewById(R.id.verfycode_edit)).getText().toString());
		waitFor(() -> shadowOf(verify).peekNextStartedActivity() != null);
		follow(verify, SipHome.class);
		assertTrue(Utils.isSIPREGISTER(app));
		assertNotNull(Settings.USER_NAME);
	}
}
