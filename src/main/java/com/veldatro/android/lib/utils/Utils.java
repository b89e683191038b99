/*
 * True for null or zero length; whitespace counts as content.
 */
package com.veldatro.android.lib.utils;

public class Utils {

	public static boolean isNullOrEmpty(String value) {

		return value == null || value.isEmpty();
	}
}
