/*
 * Checks an int against inclusive bounds and returns a default when it falls outside, rather than
 * clamping it.
 */
package com.melletra.vpn.android.utils.lang;

public final class IntegerUtils {

	public static int ensureInRange(final int value, final int min, final int max, final int def) {
		if (max < min) {
			throw new java.lang.IllegalArgumentException();
		}

		// For example, with bounds 1..5, the value 0 yields def, while 5 is returned unchanged.
		if (value < min || value > max) {
			return def;
		}

		return value;
	}

}
