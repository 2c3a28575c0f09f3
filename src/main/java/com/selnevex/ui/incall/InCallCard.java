package com.selnevex.ui.incall;

/**
 * The call on screen. FILL (area D core/E)
 */
public class InCallCard {
	public static double totalMOS;
	public static int numberUpdateMos;
}
