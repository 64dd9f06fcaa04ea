package com.brasanix.base.activity.utils;

import android.util.Log;

public class MCForumSearchUtil {

	/** Notes a search in the log. */
	public static void monitorSearchAction() {
		Log.i("MCForumSearchUtil", "search action");
	}
}
