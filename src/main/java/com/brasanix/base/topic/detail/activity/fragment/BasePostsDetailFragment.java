/*
 * Holds the state a posts fragment shares with its host activity and adapter: the chosen order,
 * the users of the topic's posts, and the list adapter.
 */
package com.brasanix.base.topic.detail.activity.fragment;

import android.widget.BaseExpandableListAdapter;

import com.brasanix.base.activity.fragment.BaseFragment;
import com.brasanix.forum.android.model.UserInfoModel;

import java.util.List;

public abstract class BasePostsDetailFragment extends BaseFragment {

	/**
	 * Starts at 1, the in-order view; the host changes it before asking the fragment to reload.
	 */
	protected int showState = 1;
	/**
	 * Subclasses fill this and it stays null until they do; the adapter copies it into the reply
	 * intent.
	 */
	protected List<UserInfoModel> postsUserList;
	protected BaseExpandableListAdapter adapter;

	public void setShowState(int showState) {
		this.showState = showState;
	}

	public List<UserInfoModel> getPostsUserList() {
		return postsUserList;
	}
}
