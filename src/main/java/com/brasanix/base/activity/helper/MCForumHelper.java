package com.brasanix.base.activity.helper;

import android.app.Activity;
import android.content.Intent;

import com.brasanix.base.topic.list.activity.TopicListFragmentActivity;
import com.brasanix.forum.android.util.MCResource;

/**
 * Navigation shared by several screens.
 */
public class MCForumHelper {

	/**
	 * Opens the topic list of the given user (topicType 2).
	 */
	public static void gotoUserInfo(Activity activity, MCResource resource, long userId) {
		// This is the same screen as the launcher's "my topics", for any user id.
		Intent intent = new Intent(activity, TopicListFragmentActivity.class);
		intent.putExtra("topicType", 2);
		intent.putExtra("userId", userId);
		activity.startActivity(intent);
	}
}
