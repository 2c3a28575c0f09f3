package com.selnevex.utils;

/**
 * FILL (area F)
 */
public class CallHandlerPlugin {
	public static void clearAvailableCallHandlers() {
	}
}
