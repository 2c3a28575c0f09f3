/*
 * Checks the device's Android version: isCompatible(n) holds when the device runs API level n or
 * later.
 */
package com.selnevex.utils;

import android.os.Build;

/**
 * Differences between Android versions.
 */
public class Compatibility {

	public static int getHomeMenuId() {
		return android.R.id.home;
	}

	public static boolean isCompatible(int apiLevel) {
		return Build.VERSION.SDK_INT >= apiLevel;
	}
}
