/*
 * Turns a millisecond timestamp into a label relative to now. Recent times use resource strings,
 * and older ones are formatted with a date pattern; the shorter overload uses "yyyy-MM-dd HH:mm".
 */
package com.brasanix.base.activity.utils;

import android.content.Context;

import com.brasanix.forum.android.util.MCResource;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MCDateUtil {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	public static String convertTime(Context context, long millis, MCResource resource) {
		return convertTime(context, millis, resource, "yyyy-MM-dd HH:mm");
	}

	/**
	 * "just now" under a minute ago, then minutes, then hours; a day or more ago the date in
	 * the given pattern.
	 */
	public static String convertTime(Context context, long millis, MCResource resource, String pattern) {
		long ago = System.currentTimeMillis() - millis;
		// A timestamp in the future makes ago negative, so it also shows as just now.
		if (ago < MINUTE) {
			return resource.getString("mc_forum_just_now");
		} else if (ago < HOUR) {
			// Whole minutes, rounded down: 150000 ms ago gives 2.
			return MCStringBundleUtil.resolveString(resource.getStringId("mc_forum_minutes_ago"),
					String.valueOf(ago / MINUTE), context);
		} else if (ago < DAY) {
			return MCStringBundleUtil.resolveString(resource.getStringId("mc_forum_hours_ago"),
					String.valueOf(ago / HOUR), context);
		}
		// Formatted in the device's default time zone and locale, since SimpleDateFormat is built
		// with neither given.
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}
}
