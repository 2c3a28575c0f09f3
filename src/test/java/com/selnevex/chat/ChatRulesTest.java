/*
 * Checks SipChatManage rules directly on the message store, without any screen: moving a group
 * thread to a new member list, naming groups, and whether an image message's file is present.
 */
package com.selnevex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.selnevex.utils.Settings;
import com.selnevex.utils.SipChatManage;

import org.junit.Test;

import java.io.File;

public class ChatRulesTest extends ChatTestBase {

	@Test
	public void membershipChangeMovesBothDirectionsOfTheThreadAndKeepsItsName() {
		String trip = ANN + "," + BOB + "," + ME;
		String bigger = ANN + "," + BOB + "," + CAT + "," + ME;
		message(trip, BOB, ME, "from bob", 1000, 1, "Trip");
		// "SELF" marks an own message, so the thread is stored in both directions: as sender for
		// Bob's message and as receiver for this one.
		message("SELF", "SELF", trip, "from me", 2000, 1, "Trip");
		message(ANN, ANN, ME, "just ann", 3000, 1, null);

		// the picker hands the new list with spaces and a trailing comma
		SipChatManage.updateParticitpant(ANN + ", " + BOB + "," + CAT + "," + ME + ",", trip, "Trip", app);
		// The picker's list, with spaces and a trailing comma, must land as the plain comma list
		// bigger.
		assertEquals(1, rows("sender=?", bigger).size());
		assertEquals(1, rows("receiver=?", bigger).size());
		assertEquals(0, rows("sender=? OR receiver=?", trip, trip).size());
		assertEquals("Trip", SipChatManage.getGroupName(app, bigger));

		SipChatManage.updateGroupName("Party", bigger + ",", app);
		assertEquals("Party", SipChatManage.getGroupName(app, bigger));
		SipChatManage.updateGroupName("Ann's", ANN, app);
		// A single number is no group: renaming it stores nothing and its message stays where it
		// was.
		assertNull(SipChatManage.getGroupName(app, ANN));
		assertEquals(1, rows("sender=?", ANN).size());
	}

	@Test
	public void photoBodyCountsAsThereOnlyWithItsFileInTheMediaFolder() {
		String sep = "@@!@!!@!@@";
		// Four fields joined by sep: the marker, a number, a 12-character key and the file name; a
		// body with only two fields counts as absent.
		String body = "ImageFile" + sep + ANN + sep + "abcdefghijkl" + sep + "77.png";
		assertFalse(SipChatManage.checkFilexist(body));
		String path = SipChatManage.saveImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "77.png");
		assertEquals(Settings.ImageFolderPath + "77.png", path);
		assertTrue(SipChatManage.checkFilexist(body));
		assertFalse(SipChatManage.checkFilexist("ImageFile" + sep + ANN));
		// Deleting the file keeps 77.png out of the media folder for later tests.
		assertTrue(new File(path).delete());
	}
}
