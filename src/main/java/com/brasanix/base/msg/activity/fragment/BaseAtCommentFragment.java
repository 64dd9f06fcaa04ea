package com.brasanix.base.msg.activity.fragment;

import android.widget.BaseAdapter;

import com.brasanix.base.activity.fragment.BaseFragment;

public abstract class BaseAtCommentFragment extends BaseFragment {

	protected BaseAdapter adapter;
}
