/*
 * Shows the app name with the installed version name and code beneath it, and closes when the
 * cancel button is pressed.
 */
package com.selnevex.screens;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selnevex.R;

/**
 * About screen: the app's name and installed version.
 */
public class Version_Page extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version_page);
		findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String version = "";
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// With versionName 2.1 and versionCode 21 this reads "Version 2.1 (21)". If the
			// package lookup fails, the version text stays empty and only the name shows.
			version = "Version " + info.versionName + " (" + info.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
		}
		((TextView) findViewById(R.id.version_text)).setText(getString(R.string.app_name) + "\n" + version);
	}
}
