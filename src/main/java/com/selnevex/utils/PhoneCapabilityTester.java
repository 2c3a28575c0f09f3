package com.selnevex.utils;

/**
 * What the device can do (phone calls, SMS). Nothing of it is kept in this app, so the reset
 * that DeviceStateReceiver asks for when a package is added or removed has nothing to drop.
 */
public class PhoneCapabilityTester {
	/**
	 * Left empty because this class holds no state to reset.
	 */
	public static void deinit() {
	}
}
