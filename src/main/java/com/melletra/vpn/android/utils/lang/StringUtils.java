/*
 * Small string helpers that either separate or merge null and empty, depending on the method
 * called.
 */
package com.melletra.vpn.android.utils.lang;

public final class StringUtils {

	public static final String EMPTY = "";

	// A null string is not considered empty here; see isEmptyOrNull.
	public static boolean isEmpty(final String str) {
		if (str == null) {
			return false;
		}
		return str.equals(EMPTY);
	}

	public static boolean isEmptyOrNull(final String str) {
		return (str == null) || str.equals(EMPTY);
	}

	public static boolean isTrimmedEmpty(final String str) {
		// Null is replaced by EMPTY before the check, so null and whitespace-only strings both
		// count as empty.
		final String trimmed = (str != null ? str.trim() : EMPTY);
		return isEmptyOrNull(trimmed);
	}

	public static String ensureNonNull(final String str) {
		return ((str != null) ? str : EMPTY);
	}

}
