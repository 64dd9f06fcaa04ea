package com.brasanix.base.activity.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MCStringBundleUtil {

	/** The string with its {0} replaced by arg. */
	public static String resolveString(int stringResId, String arg, Context context) {
		return context.getResources().getString(stringResId).replace("{0}", arg);
	}

	public static String timeToString(Context context, long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}
}
