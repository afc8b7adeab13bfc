/*
 * Formats seconds as minutes, a colon, and two-digit seconds.
 */
package com.talsavex.util;

public class Helper {

	/**
	 * Convert: 60 -> "1:00"
	 * */
	public static String secondsToString(int seconds) {
		String result = (seconds / 60) + ":";
		int remainingSeconds = seconds % 60;
		// Pads one-digit seconds, so 65 gives "1:05"; minutes are not capped, so 3600 gives
		// "60:00".
		result += remainingSeconds < 10 ? "0" + remainingSeconds : remainingSeconds;
		return result;
	}
}
