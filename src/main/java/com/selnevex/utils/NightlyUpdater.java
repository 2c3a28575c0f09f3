package com.selnevex.utils;

import android.content.Context;
import android.content.Intent;

/**
 * FILL (area F)
 */
public class NightlyUpdater {
	public NightlyUpdater(Context context) {
	}

	public void applyUpdate(Intent intent) {
	}
}
