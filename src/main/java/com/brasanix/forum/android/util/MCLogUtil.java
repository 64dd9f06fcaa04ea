/*
 * Logs an error, writing a null message as "null".
 */
package com.brasanix.forum.android.util;

import android.util.Log;

public class MCLogUtil {

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
