package com.brasanix.forum.android.observer;

import android.content.Context;

import com.brasanix.forum.android.model.UserInfoModel;

/**
 * Receives the app-wide updates that ActivityObservable sends. Calls may come off the UI thread.
 */
public abstract class ActivityObserver {

	/**
	 * The empty defaults let a subclass override only the update it needs.
	 */
	public void updateMsgNum(Context context, int type, int num, long userId) {
	}

	public void updateUserInfo(UserInfoModel userInfoModel) {
	}
}
