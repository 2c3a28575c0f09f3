package com.selnevex.utils;

/**
 * FILL (area F)
 */
public class PhoneCapabilityTester {
	public static void deinit() {
	}
}
