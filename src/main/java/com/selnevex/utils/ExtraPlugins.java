package com.selnevex.utils;

/**
 * FILL (area F)
 */
public class ExtraPlugins {
	public static void clearDynPlugins() {
	}
}
