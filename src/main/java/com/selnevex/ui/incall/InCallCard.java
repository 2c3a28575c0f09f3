package com.selnevex.ui.incall;

/**
 * Call quality of the call on screen, read by DeviceStateReceiver when a call ends: the sum and
 * count of the MOS samples taken during the call. The SIP service clears both when a call
 * connects; this build carries no audio (signalling only), so no sample is taken and the mean
 * sent is 0.
 */
public class InCallCard {
	/**
	 * Both are static, so the values are shared across calls until the service clears them.
	 */
	public static double totalMOS;
	public static int numberUpdateMos;
}
