/*
 * User-side queries on the forum server: the signed-in user's id, pages of nearby, recommended,
 * fan and friend users, and following or unfollowing another user by id.
 */
package com.brasanix.forum.android.service;

import java.util.List;

import com.brasanix.forum.android.model.UserInfoModel;

public interface UserService {

	long getLoginUserId();

	List<UserInfoModel> getLocalSurroundUser(long userId, int page, int pageSize);

	List<UserInfoModel> getSurroundUser(long userId, double longitude, double latitude, int radius, int page, int pageSize);

	List<UserInfoModel> getRecommendUser(long userId, int page, int pageSize, boolean isLocal);

	List<UserInfoModel> getUserFanList(long userId, int page, int pageSize);

	List<UserInfoModel> getUserFriendList(long userId, int page, int pageSize, boolean isLocal);

	String followUser(long followUserId);

	String unfollowUser(long followUserId);
}
