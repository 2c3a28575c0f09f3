package com.selnevex.utils;

/**
 * FILL (area F)
 */
public class RewriterPlugin {
	public static void clearAvailableRewriters() {
	}
}
