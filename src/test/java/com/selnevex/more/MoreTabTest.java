/*
 * Drives the More tab of SipHome and the screens its rows open, under Robolectric, for the
 * registered user that MoreTestBase sets up. Each test clicks through real views. It then checks
 * what the screens show and what was kept, both in static Settings fields and in stored
 * preferences read back through Utils. To show that a value was stored and not just left in
 * memory, some tests blank the Settings field first and only then reload or restart. The usage
 * test sets the ShadowTrafficStats counters by hand.
 */
package com.selnevex.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnevex.R;
import com.selnevex.screens.CheckRates;
import com.selnevex.screens.CreditItem;
import com.selnevex.screens.CreditScreen;
import com.selnevex.screens.InAppBill;
import com.selnevex.screens.InvitePage;
import com.selnevex.screens.UpdateProfileActivity;
import com.selnevex.screens.Usagepage;
import com.selnevex.screens.Version_Page;
import com.selnevex.ui.SipHome;
import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import billing.StoreBilling;

/**
 * Native graphics makes Bitmap compress, decode and scaling real, which the profile test needs
 * when it checks the shown picture's width in pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreTabTest extends MoreTestBase {

	@Test
	public void tabShowsTheStoredBalanceAndEachRowOpensItsScreen() {
		ActivityController<SipHome> c = openHome();
		View tab = moreTab(c.get()).getView();
		// Nothing has been bought yet, so the balance starts empty.
		assertEquals("", text(tab, R.id.balance));

		// After StoreBilling.answerPaidOnce(), the purchase started from the transfer-credit row
		// has to end with the status text awaited below.
		StoreBilling.answerPaidOnce();
		tab.findViewById(R.id.more_tranfercredit).performClick();
		InAppBill bill = next(c.get(), InAppBill.class).get();
		waitFor(() -> text(bill, R.id.bill_status).equals("$10 credit added."));
		// The tab view fetched earlier is kept; pausing and resuming SipHome is what brings it to
		// show the new $10.00.
		c.pause().resume();
		assertEquals("$10.00", text(tab, R.id.balance));

		// rows[i] must open screens[i]; each click is matched with the next started activity, so
		// clicks and checks stay in the same order.
		int[] rows = { R.id.more_EditProfile, R.id.More_ratechecker, R.id.more_invite_ppl, R.id.more_usage, R.id.More_AboutUs };
		Class<?>[] screens = { UpdateProfileActivity.class, CheckRates.class, InvitePage.class, Usagepage.class, Version_Page.class };
		for (int i = 0; i < rows.length; i++) {
			tab.findViewById(rows[i]).performClick();
			Intent started = shadowOf(c.get()).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
		Version_Page about = Robolectric.buildActivity(Version_Page.class).setup().get();
		assertTrue(text(about, R.id.version_text).endsWith("Version 1.0 (1)"));
	}

	@Test
	public void theThreeSwitchesAreKeptAcrossStarts() {
		ActivityController<SipHome> c = openHome();
		View tab = moreTab(c.get()).getView();
		CheckBox data = tab.findViewById(R.id.more_check_Mobiledata);
		CheckBox roaming = tab.findViewById(R.id.more_check_Mobiledataroming);
		CheckBox sms = tab.findViewById(R.id.more_check_SMS);
		// On a first start only mobile data is on, and roaming and SMS are off.
		assertTrue(data.isChecked());
		assertFalse(roaming.isChecked() || sms.isChecked());
		// One click on each box flips all three, and the static Settings flags follow at once.
		data.performClick();
		roaming.performClick();
		sms.performClick();
		assertTrue(Settings.isSMSOn && Settings.isMobileRomaing && !Settings.isMobileDataactive);
		// The whole SipHome is torn down, so the next openHome builds a new tab from what was
		// stored.
		c.pause().stop().destroy();

		// With the in-memory flag blanked, the SMS box can only come back checked if the choice
		// was stored.
		Settings.isSMSOn = false;
		View again = moreTab(openHome().get()).getView();
		assertFalse(((CheckBox) again.findViewById(R.id.more_check_Mobiledata)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.more_check_Mobiledataroming)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.more_check_SMS)).isChecked());
		assertTrue(Utils.getSMSState(app));
	}

	@Test
	public void profileNameAndPictureAreSavedAndShownOnTheTab() throws Exception {
		ActivityController<SipHome> c = openHome();
		View tab = moreTab(c.get()).getView();
		tab.findViewById(R.id.more_EditProfile).performClick();
		UpdateProfileActivity edit = next(c.get(), UpdateProfileActivity.class).get();
		// The number field shows ME with a plus in front.
		assertEquals("+" + ME, text(edit, R.id.profile_number));

		// A real 400 x 300 PNG is written to the cache directory so that the picker result can
		// point at an existing file.
		File png = new File(app.getCacheDir(), "me.png");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
		Files.write(png.toPath(), bytes.toByteArray());
		edit.findViewById(R.id.imageView).performClick();
		// The image tap must ask for content with ACTION_GET_CONTENT, and the test answers that
		// same request with the file's Uri.
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		((EditText) edit.findViewById(R.id.profile_name)).setText("Ann Lee");
		edit.findViewById(R.id.profile_save).performClick();
		// Saving closes the edit screen.
		assertTrue(edit.isFinishing());

		c.pause().resume();
		Bitmap shown = ((BitmapDrawable) ((ImageView) tab.findViewById(R.id.imageView)).getDrawable()).getBitmap();
		// The resumed tab shows the picture 100 pixels wide, down from the 400-pixel source.
		assertEquals(100, shown.getWidth());
		// FIRST_NAME is blanked so that the name can only come back from the stored profile that
		// getProfilePrf loads.
		Settings.FIRST_NAME = "";
		Utils.getProfilePrf(app);
		assertEquals("Ann Lee", Settings.FIRST_NAME);
		// The path kept in Profile_PIC must name a file that is not empty.
		assertTrue(new File(Settings.Profile_PIC).length() > 0);
	}

	@Test
	public void creditScreenShowsTheBalanceAndTheStoreAnswersUnpaid() {
		// The balance line is built from USER_CREDIT, so "4.50" gives "CURRENT BALANCE: $4.50".
		Settings.USER_CREDIT = "4.50";
		CreditScreen credit = Robolectric.buildActivity(CreditScreen.class).setup().get();
		assertEquals("CURRENT BALANCE: $4.50", text(credit, R.id.show_balance));
		credit.findViewById(R.id.in_app_purchse).performClick();
		InAppBill bill = next(credit, InAppBill.class).get();
		// With no paid answer set up, the store screen reports that no purchase was made.
		waitFor(() -> text(bill, R.id.bill_status).startsWith("Purchase not made"));
		Utils.getProfilePrf(app);
		// Once the stored profile is reloaded, the credit reads empty.
		assertEquals("", Settings.USER_CREDIT);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void aCreditItemOpensTheStoreAndSizesItsTextOnce() {
		CreditScreen credit = Robolectric.buildActivity(CreditScreen.class).setup().get();
		// The click goes to a separately inflated copy of credit_screen, and it must still start
		// the store screen.
		ViewGroup item = LayoutInflater.from(credit).inflate(R.layout.credit_screen, null).findViewById(R.id.in_app_purchse);
		item.performClick();
		next(credit, InAppBill.class);
		// A second CreditItem is built and clicked, while the size check below reads the inner
		// text view of the inflated item.
		new CreditItem(credit).performClick();
		// "40sp" is taken as half its dip size: 20dp, 40px on an xhdpi screen
		assertEquals(40f, ((TextView) ((ViewGroup) item.getChildAt(0)).getChildAt(0)).getTextSize(), 0.5f);
	}

	@Test
	public void usagePageAddsTheDataUsedSinceItWasLastShown() {
		// 2 MB received plus 1 MB sent gives the first 3.00 MB.
		ShadowTrafficStats.setTotalRxBytes(2 * 1024 * 1024);
		ShadowTrafficStats.setTotalTxBytes(1024 * 1024);
		Usagepage usage = Robolectric.buildActivity(Usagepage.class).setup().get();
		assertEquals("3.00 MB used", text(usage, R.id.carrier_datatxt));

		// a call moves the counters on, then the device restarts them
		ShadowTrafficStats.setTotalRxBytes(4 * 1024 * 1024);
		// This visit sees 4 MB received and 1 MB sent, 2 MB more than before; nothing is asserted
		// on it.
		Robolectric.buildActivity(Usagepage.class).setup();
		ShadowTrafficStats.setTotalRxBytes(1024 * 1024);
		ShadowTrafficStats.setTotalTxBytes(0);
		// After the restart the counters read 1 MB, below their last reading, and the asserted
		// 6.00 MB is the 3 MB and 2 MB seen before plus that whole 1 MB.
		usage = Robolectric.buildActivity(Usagepage.class).setup().get();
		assertEquals("6.00 MB used", text(usage, R.id.carrier_datatxt));
		ShadowTrafficStats.restoreDefaults();
	}
}
