/*
 * Reads lists of users and follows or unfollows them through the getList, getSavedList and perform
 * helpers of the base service. Each list request passes getList a key made of the action and the
 * user id, such as "fans_5", together with the request parameters as name and value pairs.
 * getLoginUserId reads the signed-in id from the shared preferences store held by the base class.
 */
package com.brasanix.forum.android.service.impl;

import java.util.List;

import android.content.Context;

import com.brasanix.forum.android.model.UserInfoModel;
import com.brasanix.forum.android.service.UserService;

/** User lists (isFollow as seen by the signed-in user) and follow/unfollow. */
public class UserServiceImpl extends BaseServiceImpl implements UserService {

	public UserServiceImpl(Context context) {
		super(context);
	}

	public long getLoginUserId() {
		return sharedPreferencesDB.getUserId();
	}

	/**
	 * page and pageSize are not used; the whole list saved under the key that getSurroundUser
	 * passes to getList is returned.
	 */
	public List<UserInfoModel> getLocalSurroundUser(long userId, int page, int pageSize) {
		return getSavedList(UserInfoModel.class, "surround_users_" + userId);
	}

	/** Users near the point, nearest first, without userId itself. */
	public List<UserInfoModel> getSurroundUser(long userId, double longitude, double latitude, int radius, int page, int pageSize) {
		return getList(UserInfoModel.class, false, "surround_users_" + userId, page, "nearUsers", "userId", userId,
				"lng", longitude, "lat", latitude, "radius", radius, "page", page, "pageSize", pageSize);
	}

	public List<UserInfoModel> getRecommendUser(long userId, int page, int pageSize, boolean isLocal) {
		return getUsers("recommend", userId, page, pageSize, isLocal);
	}

	public List<UserInfoModel> getUserFanList(long userId, int page, int pageSize) {
		return getUsers("fans", userId, page, pageSize, false);
	}

	public List<UserInfoModel> getUserFriendList(long userId, int page, int pageSize, boolean isLocal) {
		return getUsers("friends", userId, page, pageSize, isLocal);
	}

	/**
	 * The action is both the request name and the key prefix: getUserFanList(5, ...) uses action
	 * "fans" and key "fans_5". The fan list always passes isLocal false.
	 */
	private List<UserInfoModel> getUsers(String action, long userId, int page, int pageSize, boolean isLocal) {
		return getList(UserInfoModel.class, isLocal, action + "_" + userId, page, action,
				"userId", userId, "page", page, "pageSize", pageSize);
	}

	/**
	 * followUser and unfollowUser send the same parameter and differ only in the action; the
	 * returned string comes straight from perform.
	 */
	public String followUser(long followUserId) {
		return perform("follow", "followUserId", followUserId);
	}

	public String unfollowUser(long followUserId) {
		return perform("unfollow", "followUserId", followUserId);
	}
}
