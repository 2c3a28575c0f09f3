/*
 * Shows a full-screen preview of an image file whose path arrives in the "file" extra, decoded
 * with default BitmapFactory options. When the intent carries no extras at all, a bundled
 * placeholder drawable is shown, and the back button closes the screen through onBackPressed.
 */
package com.selnevex.screens;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.selnevex.R;
import com.selnevex.utils.Utils;

public class imagepreview extends Activity {
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.imagepreview);
		final ImageView imageView = (ImageView) findViewById(R.id.get_imagep);
		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String path = (String) extras.get("file");
			Utils.e("", "inside second page");
			// If extras exist but hold no path, the image view keeps its layout default instead of
			// the placeholder.
			if (path != null) {
				Utils.e("", "path for image preview " + path);

				BitmapFactory.Options option = new BitmapFactory.Options();

				Bitmap bitmap = BitmapFactory.decodeFile(path, option);
				imageView.setImageBitmap(bitmap);

			}
		} else {
			imageView.setImageResource(R.drawable.downloadphoto_img);
		}
		findViewById(R.id.back_button1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils utils = new Utils(imagepreview.this);

	}
}
