package com.brasanix.base.msg.activity.fragment;

import com.brasanix.forum.android.model.PostsNoticeModel;
import com.brasanix.forum.android.observer.ObserverHelper;

import java.util.List;

public class CommentMessage1Fragment extends BaseAtComment1Fragment{
	@Override
	protected void initData() {
		super.initData();
		adTopPosition = Integer.valueOf(resource.getString("mc_forum_posts_notice_position"));
		adBottomPosition = Integer.valueOf(resource.getString("mc_forum_posts_notice_position_bottom"));
	}

	@Override
	protected List<PostsNoticeModel> getPostsNoticeList() {
		return postsService.getPostsNoticeList(userId, page, pageSize, sharedPreferencesDB.getReplyLastTime(sharedPreferencesDB.getUserId()));
	}
	
	@Override
	protected void changeCount(List<PostsNoticeModel> result) {
		sharedPreferencesDB.setReplyLastModel(result.get(0).getReplyDate(), 0, sharedPreferencesDB.getUserId());
        sharedPreferencesDB.setReplyModel(sharedPreferencesDB.getReplyTime(sharedPreferencesDB.getUserId()), 0, sharedPreferencesDB.getUserId());
        ObserverHelper.getInstance().getActivityObservable().updateMsgNum(activity, 2, 0, sharedPreferencesDB.getUserId());
	}
}
