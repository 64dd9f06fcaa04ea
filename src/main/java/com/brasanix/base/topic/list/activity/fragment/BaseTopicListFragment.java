/*
 * Holds the ordering and board a topic list fragment loads by; showState stays 0 until a host sets
 * it.
 */
package com.brasanix.base.topic.list.activity.fragment;

import com.brasanix.base.activity.fragment.BaseFragment;

public abstract class BaseTopicListFragment extends BaseFragment {

	protected int showState;
	protected long boardId;

	public void setShowState(int showState) {
		this.showState = showState;
	}
}
