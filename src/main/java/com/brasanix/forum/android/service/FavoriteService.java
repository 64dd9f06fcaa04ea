/*
 * Pages of the signed-in user's favourite topics, served by FavoriteServiceImpl.
 */
package com.brasanix.forum.android.service;

import java.util.List;

import com.brasanix.forum.android.model.TopicModel;

public interface FavoriteService {

	List<TopicModel> getUserFavoriteList(int page, int pageSize);
}
