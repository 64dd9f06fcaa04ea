/*
 * Counts null, empty and whitespace-only strings as empty alike.
 */
package com.brasanix.forum.android.util;

public class StringUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}
}
