package com.selnevex.utils.traffic;

import android.net.TrafficStats;

/**
 * Received and sent bytes of one app at one moment: the app's own counters where the device
 * keeps them per app, else the device's totals.
 */
public class TrafficRecord {
	public long tx;
	public long rx;

	TrafficRecord(int uid) {
		tx = TrafficStats.getUidTxBytes(uid);
		rx = TrafficStats.getUidRxBytes(uid);
		// If either per-app counter is unsupported, both fall back to device totals so tx and rx
		// share one source.
		if (tx == TrafficStats.UNSUPPORTED || rx == TrafficStats.UNSUPPORTED) {
			tx = TrafficStats.getTotalTxBytes();
			rx = TrafficStats.getTotalRxBytes();
		}
	}
}
