package com.selnevex.utils;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps what the screens share while the process lives.
 */
public class Global extends Application {

	private static final List<Object> dateList = new ArrayList<Object>();

	public List<Object> getDateList() {
		return dateList;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Sets the static Utils.context once for the whole process, before any screen uses it.
		new Utils(this);
		// chat photos and exported chats; the names are appended to it
		java.io.File media = getExternalFilesDir(null);
		// Internal storage is used when external storage is unavailable.
		Settings.ImageFolderPath = new java.io.File(media != null ? media : getFilesDir(), "Bzz").getPath() + java.io.File.separator;
	}
}
