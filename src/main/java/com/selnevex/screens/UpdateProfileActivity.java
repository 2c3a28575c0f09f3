/*
 * Loads the stored login and profile into Settings, shows the number and the name, and lets the
 * picture be replaced through a content picker. The picked URI is only previewed until Save. Save
 * copies it to a private file, writes the name and the picture path back into Settings, and
 * persists them with saveProfilePrf.
 */
package com.selnevex.screens;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevex.R;
import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Edits the profile: the name, and the picture picked from the gallery (copied into the app's
 * files); both are stored where getProfilePrf and getProfilePic read them. The number is shown.
 */
public class UpdateProfileActivity extends Activity implements View.OnClickListener {

	private static final int PICK_PICTURE = 1;

	EditText name;
	ImageView picture;
	Uri picked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_profile);
		name = (EditText) findViewById(R.id.profile_name);
		picture = (ImageView) findViewById(R.id.imageView);
		findViewById(R.id.buttonCancel).setOnClickListener(this);
		findViewById(R.id.profile_save).setOnClickListener(this);
		picture.setOnClickListener(this);

		Utils.getLoginCredentials(this);
		Utils.getProfilePrf(this);
		((TextView) findViewById(R.id.profile_number)).setText("+" + Settings.USER_NAME);
		name.setText(Settings.FIRST_NAME);
		// A stored path that contains "null" counts as no picture, and the layout's own image
		// stays.
		if (!Settings.Profile_PIC.contains("null")) {
			showPicture(Settings.Profile_PIC);
		}
	}

	private void showPicture(String path) {
		Bitmap bitmap = Utils.ImageRescale(path);
		if (bitmap != null) {
			picture.setImageBitmap(bitmap);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonCancel:
			finish();
			break;
		case R.id.imageView:
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			startActivityForResult(pick, PICK_PICTURE);
			break;
		case R.id.profile_save:
			save();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick that has a content URI replaces picked; a cancelled picker keeps
		// the earlier choice.
		if (requestCode == PICK_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			picked = data.getData();
			try {
				InputStream in = getContentResolver().openInputStream(picked);
				Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(in);
				in.close();
				if (bitmap != null) {
					picture.setImageBitmap(bitmap);
				}
			} catch (IOException e) {
				// A picture that cannot be opened is dropped, so Save keeps the stored picture.
				picked = null;
			}
		}
	}

	private void save() {
		if (picked != null) {
			// Every save writes to the same file name, which replaces the previous picture.
			File file = new File(getFilesDir(), "profile_picture");
			try {
				InputStream in = getContentResolver().openInputStream(picked);
				OutputStream out = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				// Copies in 8 KB chunks until read returns -1 at the end.
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				out.close();
				in.close();
				// The path changes only after the whole copy has succeeded.
				Settings.Profile_PIC = file.getAbsolutePath();
			} catch (IOException e) {
				Toast.makeText(this, "The picture could not be saved.", Toast.LENGTH_SHORT).show();
			}
		}
		// The name is saved and the screen closes even when the picture copy failed.
		Settings.FIRST_NAME = name.getText().toString().trim();
		Utils.saveProfilePrf(this);
		Toast.makeText(this, "Profile updated.", Toast.LENGTH_SHORT).show();
		finish();
	}
}
