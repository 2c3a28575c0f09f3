package com.selnevex.utils;

/**
 * Apps that rewrite a dialled number. No lookup of them is kept in this app, so when a package
 * is added or removed (DeviceStateReceiver) there is nothing held to drop.
 */
public class RewriterPlugin {
	public static void clearAvailableRewriters() {
	}
}
