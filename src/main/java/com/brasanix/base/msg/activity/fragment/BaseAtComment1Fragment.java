package com.brasanix.base.msg.activity.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brasanix.ad.android.ui.widget.manager.AdManager;
import com.brasanix.base.activity.constant.MCConstant;
import com.brasanix.base.activity.utils.MCForumErrorUtil;
import com.brasanix.base.activity.widget.pulltorefresh.PullToRefreshListView;
import com.brasanix.base.msg.activity.fragment.adapter.BaseAtComment1FragmentAdapter;
import com.brasanix.forum.android.model.PostsNoticeModel;
import com.brasanix.forum.android.service.PostsService;
import com.brasanix.forum.android.service.impl.PostsServiceImpl;
import com.brasanix.forum.android.service.impl.UserServiceImpl;
import com.brasanix.forum.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAtComment1Fragment extends BaseAtCommentFragment implements MCConstant{
	
	private static final String TAG = "BaseAtComment1Fragment";
	private List<PostsNoticeModel> noticeList;
	private PullToRefreshListView mPullRefreshListView;
	private List<String> refreshimgUrls;
	protected PostsService postsService;
	protected long userId = 0;
	protected int page = 1;
	protected int pageSize = 20;
	protected String replyIds;
	private RefreshTask refreshTask;
	private GetMoreTask moreTask;
	protected int adTopPosition = 0;
	protected int adBottomPosition = 0;

	@Override
	protected void initData() {
		postsService = new PostsServiceImpl(activity);
		userId = new UserServiceImpl(activity).getLoginUserId();
		noticeList = new ArrayList<PostsNoticeModel>();
	}

	@Override
	protected View initViews(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
		view = inflater.inflate(resource.getLayoutId("mc_forum_message_base_at_comment1_fragment"), null);
		mPullRefreshListView = (PullToRefreshListView) view.findViewById(resource.getViewId("mc_forum_lv"));
		adapter = new BaseAtComment1FragmentAdapter(activity, noticeList, mHandler, 
		        inflater, adTopPosition, adBottomPosition, pageSize, this, TAG);
		mPullRefreshListView.setAdapter(adapter);
		mPullRefreshListView.onRefresh(true);
		onRefreshs();
		return view;
	}

	@Override
	protected void initWidgetActions() {
		// 设置滚动更新事件
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				onRefreshs();
			}
		});
		// load the next page when the bottom of the listView is reached
		mPullRefreshListView.setOnBottomRefreshListener(new PullToRefreshListView.OnBottomRefreshListener() {
			@Override
			public void onRefresh() {
				onLoadMore();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(refreshTask != null) {
			refreshTask.cancel(true);
		}
		if(moreTask != null) {
			moreTask.cancel(true);
		}
		AdManager.getInstance().recyclAdByTag(TAG);
	}

	public void onRefreshs() {
		page = 1;
		if (refreshTask != null && refreshTask.getStatus() != AsyncTask.Status.FINISHED) {
			refreshTask.cancel(true);
		}
		if (moreTask != null) {
			moreTask.cancel(true);
		}
		refreshTask = new RefreshTask();
		refreshTask.execute(Long.valueOf(page),Long.valueOf(pageSize));
	}

	/**
	 * load more data for listView
	 */
	public void onLoadMore() {
		page ++;
		if (moreTask != null && moreTask.getStatus() != AsyncTask.Status.FINISHED) {
			moreTask.cancel(true);
		}
		moreTask = new GetMoreTask();
		moreTask.execute(Long.valueOf(page),Long.valueOf(pageSize));
	}
	
	private class RefreshTask extends AsyncTask<Long, Void, List<PostsNoticeModel>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected List<PostsNoticeModel> doInBackground(Long... params) {
			return getPostsNoticeList();
		}
		@Override
		protected void onPostExecute(List<PostsNoticeModel> result) {
			mPullRefreshListView.onRefreshComplete();
			if (result != null) {
				if (result.isEmpty()) {
					((BaseAtComment1FragmentAdapter) adapter).setNoticeList(result);
					adapter.notifyDataSetInvalidated();
					adapter.notifyDataSetChanged();
					mPullRefreshListView.onBottomRefreshComplete(3);
				} else {
					if (!StringUtil.isEmpty(result.get(0).getErrorCode())) {
						Toast.makeText(activity,
								MCForumErrorUtil.convertErrorCode(activity,result.get(0).getErrorCode()),
								Toast.LENGTH_SHORT).show();
						mPullRefreshListView.onBottomRefreshComplete(3);
					} else {
					    changeCount(result);
						AdManager.getInstance().recyclAdByTag(TAG);
						((BaseAtComment1FragmentAdapter) adapter).setNoticeList(result);
						adapter.notifyDataSetInvalidated();
						adapter.notifyDataSetChanged();
			            mPullRefreshListView.onRefreshComplete();
			            if(result.get(0).isHasNext()){
			                mPullRefreshListView.onBottomRefreshComplete(0);
			            } else {
			            	mPullRefreshListView.onBottomRefreshComplete(3);
			            }
						noticeList = result;
					}
				}
			} else {
				mPullRefreshListView.onBottomRefreshComplete(3);
				Toast.makeText(activity, getString(resource.getStringId("mc_forum_warn_no_such_data")), Toast.LENGTH_LONG).show();
			}
				
		}
	}
	private class GetMoreTask extends AsyncTask<Long, Void, List<PostsNoticeModel>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected List<PostsNoticeModel> doInBackground(Long... params) {
			return getPostsNoticeList();
		}
		@Override
		protected void onPostExecute(List<PostsNoticeModel> result) {
			mPullRefreshListView.onRefreshComplete();
			if (result != null && result.size() > 0) {
				if (!StringUtil.isEmpty(result.get(0).getErrorCode())) {
					Toast.makeText(activity,
							MCForumErrorUtil.convertErrorCode(activity,result.get(0).getErrorCode()),
							Toast.LENGTH_SHORT).show();
					mPullRefreshListView.onBottomRefreshComplete(3);
				} else {
					List<PostsNoticeModel> tempList = new ArrayList<PostsNoticeModel>();
					tempList.addAll(noticeList);
					tempList.addAll(result);
					AdManager.getInstance().recyclAdByTag(TAG);
					((BaseAtComment1FragmentAdapter) adapter).setNoticeList(tempList);
					adapter.notifyDataSetInvalidated();
					adapter.notifyDataSetChanged();
					noticeList = tempList;
					if (result.get(0).isHasNext()) {
						mPullRefreshListView.onBottomRefreshComplete(0);
					} else {
						mPullRefreshListView.onBottomRefreshComplete(3);
					}
				}
			} else {
				// The page is wound back: a failed page is offered again, an empty one ends the list.
				page--;
				mPullRefreshListView.onBottomRefreshComplete(result == null ? 5 : 3);
			}
		}
	}
	
	protected abstract void changeCount(List<PostsNoticeModel> result);
	
	protected abstract List<PostsNoticeModel> getPostsNoticeList();
}
