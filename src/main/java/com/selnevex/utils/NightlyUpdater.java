package com.selnevex.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Applies an update of the app that has already been downloaded: the intent's EXTRA_STREAM is the
 * package file, handed to the system's package installer. Without it there is nothing to apply.
 */
public class NightlyUpdater {
	private final Context context;

	public NightlyUpdater(Context context) {
		this.context = context;
	}

	public void applyUpdate(Intent intent) {
		Uri apk = intent == null ? null : (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (apk == null) {
			return;
		}
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(apk, "application/vnd.android.package-archive");
		// NEW_TASK is needed because the context may not be an activity. The read grant lets the
		// installer open the content URI.
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(install);
	}
}
