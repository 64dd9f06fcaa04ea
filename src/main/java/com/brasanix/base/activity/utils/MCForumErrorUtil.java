package com.brasanix.base.activity.utils;

import android.content.Context;

import com.brasanix.forum.android.util.MCResource;

public class MCForumErrorUtil {

	/** The message in string res mc_forum_error_&lt;code&gt;, or the code itself when there is none. */
	public static String convertErrorCode(Context context, String errorCode) {
		MCResource resource = MCResource.getInstance(context);
		int id = resource.getStringId("mc_forum_error_" + errorCode);
		return id == 0 ? errorCode : context.getResources().getString(id);
	}
}
