package com.selnevex.utils.traffic;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Traffic counters of the app at one moment (android.net.TrafficStats), and the bytes that the
 * last call used: the difference of the snapshots taken when it started and ended.
 */
public class TrafficSnapshot {
	public Map<Integer, TrafficRecord> apps = new HashMap<Integer, TrafficRecord>();

	private final int uid;
	/**
	 * This is shared by all snapshots and holds only the most recent emitLog result. It is 0
	 * before the first call.
	 */
	private static long callBytes;

	public TrafficSnapshot(Context context) {
		uid = context.getApplicationInfo().uid;
		apps.put(uid, new TrafficRecord(uid));
	}

	public int getUid() {
		return uid;
	}

	/** Keeps and logs the bytes received and sent between the two records (none if one is missing). */
	public static void emitLog(String name, TrafficRecord latest, TrafficRecord previous, ArrayList<String> rows) {
		long rx = 0;
		long tx = 0;
		if (latest != null && previous != null) {
			// A counter that dropped between the records would give a negative difference; that
			// counts as 0.
			rx = Math.max(0, latest.rx - previous.rx);
			tx = Math.max(0, latest.tx - previous.tx);
		}
		callBytes = rx + tx;
		rows.add(name + ": received " + rx + " bytes, sent " + tx + " bytes");
	}

	/** Bytes used by the last call, as sent to the server. */
	public static String getTotalCallData() {
		return String.valueOf(callBytes);
	}

	/** A byte count given as text, in KB. */
	public static float getData_inKB(String value) {
		// Text that is not a whole number throws NumberFormatException. For example, "2048" gives
		// 2.0.
		return Long.parseLong(value.trim()) / 1024f;
	}

	/** A byte count with its unit: KB, MB or GB. */
	public static String getData_inGb(long bytes) {
		// Thresholds are binary, so 1073741824 gives "1.00 GB" and 512 gives "0.50 KB".
		// Locale.ENGLISH keeps the dot as the decimal separator.
		if (bytes >= 1024L * 1024 * 1024) {
			return String.format(Locale.ENGLISH, "%.2f GB", bytes / (1024f * 1024 * 1024));
		}
		if (bytes >= 1024L * 1024) {
			return String.format(Locale.ENGLISH, "%.2f MB", bytes / (1024f * 1024));
		}
		return String.format(Locale.ENGLISH, "%.2f KB", bytes / 1024f);
	}
}
