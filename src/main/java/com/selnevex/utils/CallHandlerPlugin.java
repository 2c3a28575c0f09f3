package com.selnevex.utils;

/**
 * Apps that handle outgoing calls for the dialer. No lookup of them is kept in this app, so
 * when a package is added or removed (DeviceStateReceiver) there is nothing held to drop.
 */
public class CallHandlerPlugin {
	/**
	 * Left empty because this class holds no state to clear.
	 */
	public static void clearAvailableCallHandlers() {
	}
}
