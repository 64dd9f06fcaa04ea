package com.brasanix.base.msg.activity.fragment;

import com.brasanix.forum.android.model.PostsNoticeModel;
import com.brasanix.forum.android.observer.ObserverHelper;

import java.util.List;

public class AtMessage1Fragment extends BaseAtComment1Fragment{

	@Override
	protected void initData() {
		super.initData();
		adTopPosition = Integer.valueOf(resource.getString("mc_forum_posts_at_notice_position"));
		adBottomPosition = Integer.valueOf(resource.getString("mc_forum_posts_at_notice_position_bottom"));
	}

	@Override
	protected List<PostsNoticeModel> getPostsNoticeList() {
		return postsService.getAtPostsNoticeList(page, pageSize, sharedPreferencesDB.getAtMeLastTime(sharedPreferencesDB.getUserId()));
	}

	@Override
	protected void changeCount(List<PostsNoticeModel> result) {
		sharedPreferencesDB.setAtMeLastModel(result.get(0).getReplyDate(), 0, sharedPreferencesDB.getUserId());
        sharedPreferencesDB.setAtMeModel(sharedPreferencesDB.getAtMeTime(sharedPreferencesDB.getUserId()), 0, sharedPreferencesDB.getUserId());
        ObserverHelper.getInstance().getActivityObservable().updateMsgNum(activity, 1, 0, sharedPreferencesDB.getUserId());
	}
}
