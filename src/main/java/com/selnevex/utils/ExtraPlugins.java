package com.selnevex.utils;

/**
 * Apps that add actions to the call screen. No lookup of them is kept in this app, so when a
 * package is added or removed (DeviceStateReceiver) there is nothing held to drop.
 */
public class ExtraPlugins {
	/**
	 * Left empty because this class holds no state to clear.
	 */
	public static void clearDynPlugins() {
	}
}
