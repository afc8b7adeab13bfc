/*
 * Formats a byte count with 1024-based units, so 500 gives "500 B" and 1536 gives "1.5 Kb".
 */
package com.talsavex.util.io;

public class FileUtil {

	public static String humanReadableByteCount(long bytes) {
		int unit = 1024;
		if (bytes < unit)
			return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = ("KMGTPE").charAt(exp - 1) + "";
		return String.format("%.1f %sb", bytes / Math.pow(unit, exp), pre);
	}
}
