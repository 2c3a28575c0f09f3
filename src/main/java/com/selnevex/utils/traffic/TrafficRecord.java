package com.selnevex.utils.traffic;

/**
 * Received and sent bytes of one app. FILL (area E)
 */
public class TrafficRecord {
	public long tx;
	public long rx;
}
