/*
 * Fetches favourite topics through BaseServiceImpl.getList with no save key, so every call goes to
 * the network and no copy is kept for offline reads.
 */
package com.brasanix.forum.android.service.impl;

import java.util.List;

import android.content.Context;

import com.brasanix.forum.android.model.TopicModel;
import com.brasanix.forum.android.service.FavoriteService;

public class FavoriteServiceImpl extends BaseServiceImpl implements FavoriteService {

	public FavoriteServiceImpl(Context context) {
		super(context);
	}

	/** The signed-in user's favourite topics. */
	public List<TopicModel> getUserFavoriteList(int page, int pageSize) {
		return getList(TopicModel.class, null, "favorites", "page", page, "pageSize", pageSize);
	}
}
