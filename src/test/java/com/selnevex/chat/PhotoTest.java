/*
 * Covers image messages end to end. A camera photo is uploaded and sent with a body of four
 * fields. On a phone without the file, it is downloaded under the same name, viewed and forwarded
 * under a new name. Gallery picks go through the Documents provider, including an upload to an
 * address where nothing listens, a file that is no image and a row with no path. The preview
 * screen is checked last.
 */
package com.selnevex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;

import com.selnevex.R;
import com.selnevex.api.SipMessage;
import com.selnevex.screens.SipChatUser;
import com.selnevex.screens.imagepreview;
import com.selnevex.ui.messages.MessageActivity;
import com.selnevex.utils.SipChatManage;
import com.selnevex.utils.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class PhotoTest extends ChatTestBase {

	/**
	 * Separates the body fields: marker, number, 12-character key and file name.
	 */
	private static final String SEP = "@@!@!!@!@@";

	private List<SipMessage> photosTo(String number) {
		// Image messages are found by their body's "ImageFile" prefix.
		return rows("receiver=? AND body LIKE 'ImageFile%'", number);
	}

	@Test
	public void photoIsUploadedSentDownloadedViewedAndForwarded() {
		MessageActivity chat = chat(homeWithSip(), ANN);
		chat.findViewById(R.id.attachments).performClick();
		choose("Capture");
		ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		// The camera answers with a small bitmap under the "data" extra, as ACTION_IMAGE_CAPTURE
		// does without EXTRA_OUTPUT.
		shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		waitFor(() -> photosTo(ANN).size() == 1);
		String body = photosTo(ANN).get(0).getBodyContent();
		String[] f = body.split(SEP);
		assertEquals(ANN, f[1]);
		assertEquals(12, f[2].length());
		assertTrue(SipChatManage.checkFilexist(body));

		// the receiving phone has only the message: it downloads the photo under the same name
		assertTrue(new File(Settings.ImageFolderPath + f[3]).delete());
		// The same body arrives from ANN. Row 1 of the two-row list is this incoming copy.
		message(ANN, ANN, ME, body, System.currentTimeMillis(), 0, null);
		ListView list = list(chat);
		waitFor(() -> list.getCount() == 2);
		tap(list, 1);
		choose("Download");
		waitFor(() -> SipChatManage.checkFilexist(body));
		tap(list, 1);
		choose("View");
		Intent view = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/png", view.getType());
		// The viewer is sent the local file, under the name from the body.
		assertEquals(Settings.ImageFolderPath + f[3], view.getData().getPath());

		tap(list, 1);
		choose("Forward");
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(SipChatUser.class.getName(), pick.intent.getComponent().getClassName());
		// The picker answers with the chosen number in EXTRA_PHONE_NUMBER. The forwarded copy must
		// get a new file name with a single ".png".
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_PHONE_NUMBER, BOB));
		waitFor(() -> photosTo(BOB).size() == 1);
		String[] g = photosTo(BOB).get(0).getBodyContent().split(SEP);
		assertEquals(BOB, g[1]);
		assertNotEquals(f[3], g[3]);
		assertTrue(g[3].endsWith(".png") && !g[3].endsWith(".png.png"));
	}

	/** A document provider: a row names the file of its "file" parameter, or no file path at all. */
	public static class Documents extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			String file = u.getQueryParameter("file");
			// With a file parameter the only column is _data holding its path. Without one, the
			// only column is _display_name, so no path can be read.
			MatrixCursor c = new MatrixCursor(new String[] { file == null ? "_display_name" : "_data" });
			c.addRow(new Object[] { file == null ? "doc" : file });
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		public int delete(Uri u, String s, String[] a) { return 0; }
	}

	private static void pick(MessageActivity chat, String uri) {
		chat.findViewById(R.id.attachments).performClick();
		choose("Gallery");
		// "Gallery" starts a picker for a result, and the answer carries the document URI as its
		// data.
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse(uri)));
	}

	@Test
	public void pickedFileThatIsNoImageOrUploadThatFailsIsNotSentAndSaysSo() throws Exception {
		MessageActivity chat = chat(homeWithSip(), ANN);
		Bitmap b = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		Robolectric.setupContentProvider(Documents.class, "docs");
		// saveImage returns the path of a real PNG, so this pick is uploaded and stored.
		pick(chat, "content://docs/1?file=" + SipChatManage.saveImage(b, "pic.png"));
		waitFor(() -> photosTo(ANN).size() == 1);

		String api = Settings.API_URL;
		// Port 1 on the loopback address refuses the upload; the original address is put back
		// afterwards.
		Settings.API_URL = "http://127.0.0.1:1/API/"; // nothing listens there
		pick(chat, "content://docs/2?file=" + SipChatManage.saveImage(b, "pic2.png"));
		waitFor(() -> "Image not sent. Please try later.".equals(ShadowToast.getTextOfLatestToast()));

		Settings.API_URL = api;
		// Clearing toasts makes the next wait see only a toast raised by the following pick.
		ShadowToast.reset();
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: a file that is no image decodes to null
		File note = new File(Settings.ImageFolderPath, "note.txt");
		Files.write(note.toPath(), "no image".getBytes("UTF-8"));
		pick(chat, "content://docs/3?file=" + note.getPath());
		waitFor(() -> "Image not sent. Please try later.".equals(ShadowToast.getTextOfLatestToast()));
		// Neither failed pick stored a message; only the first photo remains.
		assertEquals(1, photosTo(ANN).size());

		// With no path there is no toast to wait for, so the count is checked at once.
		pick(chat, "content://docs/4"); // the provider names no file path: nothing to send
		assertEquals(1, photosTo(ANN).size());
	}

	@Test
	public void previewShowsTheImageOfItsFileExtra() {
		Bitmap b = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		String path = SipChatManage.saveImage(b, "p.png");
		imagepreview screen = Robolectric.buildActivity(imagepreview.class, new Intent().putExtra("file", path)).setup().get();
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) screen.findViewById(R.id.get_imagep)).getDrawable();
		assertNotNull(shown);
		// The width 20 of the saved bitmap shows the screen decoded the file named by the "file"
		// extra.
		assertEquals(20, shown.getBitmap().getWidth());
	}
}
