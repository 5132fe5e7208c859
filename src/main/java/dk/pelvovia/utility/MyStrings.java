/*
 * String helpers that treat null the same as the empty string.
 */
package dk.pelvovia.utility;

public abstract class MyStrings {

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	public static boolean emptyOrNull(String s) {
		return s == null || s.isEmpty();
	}
}
