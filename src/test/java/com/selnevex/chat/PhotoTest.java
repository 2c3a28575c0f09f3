package com.selnevex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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

import java.io.File;
import java.util.List;

public class PhotoTest extends ChatTestBase {

	private static final String SEP = "@@!@!!@!@@";

	private List<SipMessage> photosTo(String number) {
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
		shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		waitFor(() -> photosTo(ANN).size() == 1);
		String body = photosTo(ANN).get(0).getBodyContent();
		String[] f = body.split(SEP);
		assertEquals(ANN, f[1]);
		assertEquals(12, f[2].length());
		assertTrue(SipChatManage.checkFilexist(body));

		// the receiving phone has only the message: it downloads the photo under the same name
		assertTrue(new File(Settings.ImageFolderPath + f[3]).delete());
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
		assertEquals(Settings.ImageFolderPath + f[3], view.getData().getPath());

		tap(list, 1);
		choose("Forward");
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(SipChatUser.class.getName(), pick.intent.getComponent().getClassName());
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_PHONE_NUMBER, BOB));
		waitFor(() -> photosTo(BOB).size() == 1);
		String[] g = photosTo(BOB).get(0).getBodyContent().split(SEP);
		assertEquals(BOB, g[1]);
		assertNotEquals(f[3], g[3]);
		assertTrue(g[3].endsWith(".png") && !g[3].endsWith(".png.png"));
	}

	@Test
	public void previewShowsTheImageOfItsFileExtra() {
		Bitmap b = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		String path = SipChatManage.saveImage(b, "p.png");
		imagepreview screen = Robolectric.buildActivity(imagepreview.class, new Intent().putExtra("file", path)).setup().get();
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) screen.findViewById(R.id.get_imagep)).getDrawable();
		assertNotNull(shown);
		assertEquals(20, shown.getBitmap().getWidth());
	}
}
