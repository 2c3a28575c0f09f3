package com.selnevex.utils.traffic;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Traffic counters of the apps at one moment. FILL (area E)
 */
public class TrafficSnapshot {
	public Map<Integer, TrafficRecord> apps = new HashMap<Integer, TrafficRecord>();

	public TrafficSnapshot(Context context) {
	}

	public int getUid() {
		return 0;
	}

	public static void emitLog(String name, TrafficRecord latest, TrafficRecord previous, ArrayList<String> rows) {
	}

	public static String getTotalCallData() {
		return "0";
	}

	public static float getData_inKB(String value) {
		return 0;
	}

	public static String getData_inGb(long bytes) {
		return "";
	}
}
