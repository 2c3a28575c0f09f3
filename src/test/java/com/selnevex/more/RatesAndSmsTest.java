/*
 * Covers the rate checker and SMS screens against the test server, for the registered user from
 * MoreTestBase. Most answers are read through dialog(). It waits for the first alert that is not a
 * progress dialog and then resets the shadow, so each later call waits for a new alert. Tests swap
 * the server's reply through server.endpoint, and MoreApi.of(server) lists the SMS that the server
 * took in.
 */
package com.selnevex.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;

import bzzstub.AppServer;
import bzzstub.MoreApi;

import com.selnevex.R;
import com.selnevex.home.FakeContacts;
import com.selnevex.screens.CheckRates;
import com.selnevex.screens.SMSActivity;
import com.selnevex.ui.SipHome;
import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;

public class RatesAndSmsTest extends MoreTestBase {

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Types a destination, submits it and returns the message of the alert that follows.
	 */
	private static String rate(CheckRates rates, String dest) {
		type(rates, R.id.rate_editbox, dest);
		rates.findViewById(R.id.btn_submit).performClick();
		return dialog();
	}

	@Test
	public void aCountryShowsItsRatePerMinute() {
		ActivityController<SipHome> c = openHome();
		moreTab(c.get()).getView().findViewById(R.id.More_ratechecker).performClick();
		CheckRates rates = next(c.get(), CheckRates.class).get();
		type(rates, R.id.rate_editbox, "Singapore");
		rates.findViewById(R.id.btn_submit).performClick();
		// A rate that is found shows the rates panel and not a dialog, so the test waits on the
		// panel becoming visible.
		waitFor(() -> rates.findViewById(R.id.rates_linearLayout).getVisibility() == View.VISIBLE);
		assertEquals("CALL TO Singapore", text(rates, R.id.rates_call));
		assertEquals("$0.015 / MIN", text(rates, R.id.rates_cost));
	}

	@Test
	public void ratesRepliesWithoutARateAreTold() {
		Utils.getLoginCredentials(app);
		CheckRates rates = Robolectric.buildActivity(CheckRates.class).setup().get();
		// The failures come in order: empty input, then a destination with no rate, then a wrong
		// SIP password. The password is changed only after the first two, so those two still go
		// out with the right login.
		assertEquals("Please enter the destination number", rate(rates, ""));
		assertEquals("Rates not available!", rate(rates, "+999 1234"));
		Settings.SIP_USER_PASSWORD = "wrong";
		assertEquals("Please try later.", rate(rates, "+44 20 7946 0000"));
		// After nothing but failures, the rate panel is still hidden.
		assertEquals(View.GONE, rates.findViewById(R.id.rates_linearLayout).getVisibility());
	}

	@Test
	public void smsToANumberFromTheCallLogOrThePickerIsSent() {
		// TO_INPUT fills the recipient field when the screen starts.
		Settings.TO_INPUT = "6591112222";
		SMSActivity sms = Robolectric.buildActivity(SMSActivity.class).setup().get();
		assertEquals("6591112222", text(sms, R.id.to_text_editor));

		FakeContacts.add(7, "Bob", new String[] { "+65 9876 5432:2" });
		sms.findViewById(R.id.doLaunchContactPicker).performClick();
		Intent pick = shadowOf(sms).getNextStartedActivityForResult().intent;
		assertEquals(Phone.CONTENT_TYPE, pick.getType());
		// The picker's result points at Phone row 1, and the recipient field then shows Bob's
		// number with its spaces kept.
		shadowOf(sms).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, 1)));
		assertEquals("+65 9876 5432", text(sms, R.id.to_text_editor));

		type(sms, R.id.embedded_text_editor, "See you at 8");
		sms.findViewById(R.id.send_button).performClick();
		assertEquals("Your SMS has been sent.", dialog());
		MoreApi.Sms sent = MoreApi.of(server).sms.get(0);
		// The server gets ME as sender and the recipient with the plus and spaces taken out.
		assertEquals(ME + " 6598765432 See you at 8", sent.from + " " + sent.to + " " + sent.text);
	}

	@Test
	public void smsRepliesAreShownAsTheCodeReadsThem() {
		SMSActivity sms = Robolectric.buildActivity(SMSActivity.class).setup().get();
		sms.findViewById(R.id.send_button).performClick();
		// Empty fields are caught before anything is sent.
		assertEquals("Please enter in both fields.", dialog());
		type(sms, R.id.to_text_editor, "12");
		type(sms, R.id.embedded_text_editor, "hi");
		sms.findViewById(R.id.send_button).performClick();
		assertEquals("Unable to send, please try after some time.", dialog());
		// A wrong stored password for ME makes the next send fail on credentials.
		Utils.setLoginCredentials(ME, "wrong", app);
		type(sms, R.id.to_text_editor, "6591112222");
		sms.findViewById(R.id.send_button).performClick();
		assertEquals("Invalid Username/Password entered.", dialog());

		// From "1@@Sent, $0.05 charged." only the part after "@@" is shown, while the reply "x@@"
		// is shown whole.
		server.endpoint("sms.php", r -> AppServer.text("1@@Sent, $0.05 charged."));
		sms.findViewById(R.id.send_button).performClick();
		assertEquals("Sent, $0.05 charged.", dialog());
		server.endpoint("sms.php", r -> AppServer.text("x@@"));
		sms.findViewById(R.id.send_button).performClick();
		assertEquals("x@@", dialog());
	}

	@Test
	public void aReplyAfterTheScreenIsClosedShowsNoDialog() throws Exception {
		// The latch holds back the server's reply until the SMS screen has been destroyed.
		CountDownLatch reply = new CountDownLatch(1);
		server.endpoint("sms.php", r -> {
			try {
				reply.await();
			} catch (InterruptedException e) {
			}
			return AppServer.text("Your SMS has been sent.");
		});
		ActivityController<SMSActivity> c = Robolectric.buildActivity(SMSActivity.class).setup();
		type(c.get(), R.id.to_text_editor, "6591112222");
		type(c.get(), R.id.embedded_text_editor, "hi");
		c.get().findViewById(R.id.send_button).performClick();
		// Cancels the progress dialog that sending put up.
		ShadowDialog.getLatestDialog().cancel();
		c.get().onBackPressed();
		c.pause().stop().destroy();
		reply.countDown();
		// The pause lets the pending request get its reply before the main looper runs whatever
		// was posted.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		// The latest alert is still the progress dialog, so the late reply put up no new one.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}
}
