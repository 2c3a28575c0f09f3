// Stand-in for Google Analytics v3 EasyTracker (not served by any registry here): it counts
// the activities started and stopped and sends nothing anywhere.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

	private static EasyTracker instance;
	private int activeActivities;

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public synchronized void activityStart(Activity activity) {
		activeActivities++;
	}

	public synchronized void activityStop(Activity activity) {
		activeActivities--;
	}
}
