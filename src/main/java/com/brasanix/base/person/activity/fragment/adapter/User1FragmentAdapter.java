package com.brasanix.base.person.activity.fragment.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brasanix.base.activity.helper.MCForumHelper;
import com.brasanix.base.activity.utils.MCForumErrorUtil;
import com.brasanix.base.activity.utils.MCStringBundleUtil;
import com.brasanix.forum.android.db.SharedPreferencesDB;
import com.brasanix.forum.android.model.UserInfoModel;
import com.brasanix.forum.android.observer.ObserverHelper;
import com.brasanix.forum.android.service.UserService;
import com.brasanix.forum.android.service.impl.UserServiceImpl;
import com.brasanix.forum.android.util.AsyncTaskLoaderImage;
import com.brasanix.forum.android.util.MCResource;
import com.brasanix.forum.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of User1Fragment: icon, nickname, signature (or, for nearby users, location and distance)
 * and a follow/unfollow button. A finished follow change is announced through the observer.
 */
public class User1FragmentAdapter extends BaseAdapter {

	private Context context;
	private List<UserInfoModel> userInfoList;
	private int userType;
	private Handler mHandler;
	private AsyncTaskLoaderImage asyncTaskLoaderImage;
	private MCResource resource;
	private LayoutInflater inflater;
	private UserService userService;
	private List<FollowTask> followTasks = new ArrayList<FollowTask>();

	public User1FragmentAdapter(Context context, List<UserInfoModel> userInfoList, int userType,
			Handler mHandler, AsyncTaskLoaderImage asyncTaskLoaderImage, int pageSize) {
		this.context = context;
		this.userInfoList = userInfoList;
		this.userType = userType;
		this.mHandler = mHandler;
		this.asyncTaskLoaderImage = asyncTaskLoaderImage;
		this.resource = MCResource.getInstance(context);
		this.inflater = LayoutInflater.from(context);
		this.userService = new UserServiceImpl(context);
	}

	public List<UserInfoModel> getUserInfoList() {
		return userInfoList;
	}

	public void setUserInfoList(List<UserInfoModel> userInfoList) {
		this.userInfoList = userInfoList;
	}

	@Override
	public int getCount() {
		return userInfoList.size();
	}

	@Override
	public UserInfoModel getItem(int position) {
		return userInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return userInfoList.get(position).getUserId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(resource.getLayoutId("mc_forum_user1_item"), null);
		}
		final UserInfoModel model = getItem(position);
		ImageView iconImg = (ImageView) convertView.findViewById(resource.getViewId("mc_forum_user_icon_img"));
		TextView nameText = (TextView) convertView.findViewById(resource.getViewId("mc_forum_user_name_text"));
		TextView infoText = (TextView) convertView.findViewById(resource.getViewId("mc_forum_user_info_text"));
		Button followBtn = (Button) convertView.findViewById(resource.getViewId("mc_forum_user_follow_btn"));

		nameText.setText(model.getNickname());
		if (userType == 1) {
			String info = model.getLocation();
			if (model.getDistance() >= 1000) {
				info += " " + MCStringBundleUtil.resolveString(resource.getStringId("mc_forum_surround_distance_str2"),
						String.valueOf(model.getDistance() / 1000), context);
			} else if (model.getDistance() >= 0) {
				info += " " + MCStringBundleUtil.resolveString(resource.getStringId("mc_forum_surround_distance_str1"),
						String.valueOf(model.getDistance()), context);
			}
			infoText.setText(info);
		} else {
			infoText.setText(model.getSignature());
		}
		updateIcon(iconImg, model.getIcon());
		iconImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MCForumHelper.gotoUserInfo((Activity) context, resource, model.getUserId());
			}
		});

		if (model.getIsFollow() == 1) {
			followBtn.setText(resource.getString("mc_forum_user_unfollow"));
			followBtn.setBackgroundResource(resource.getDrawableId("mc_forum_unfollow_btn_bg"));
		} else {
			followBtn.setText(resource.getString("mc_forum_user_follow"));
			followBtn.setBackgroundResource(resource.getDrawableId("mc_forum_follow_btn_bg"));
		}
		followBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FollowTask task = new FollowTask(model);
				followTasks.add(task);
				task.execute();
			}
		});
		return convertView;
	}

	private void updateIcon(final ImageView iconImg, final String icon) {
		iconImg.setImageResource(resource.getDrawableId("mc_forum_head"));
		iconImg.setTag(icon);
		if (StringUtil.isEmpty(icon) || !SharedPreferencesDB.getInstance(context).getPicModeFlag()) {
			return;
		}
		asyncTaskLoaderImage.loadAsync(AsyncTaskLoaderImage.formatUrl(icon, "100x100"),
				new AsyncTaskLoaderImage.BitmapImageCallback() {

					@Override
					public void onImageLoaded(final Bitmap bitmap, String imageUrl) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								// a recycled row may show another user by now
								if (bitmap != null && !bitmap.isRecycled() && icon.equals(iconImg.getTag())) {
									iconImg.setImageBitmap(bitmap);
								}
							}
						});
					}
				});
	}

	public void destroy() {
		for (int i = 0; i < followTasks.size(); i++) {
			followTasks.get(i).cancel(true);
		}
		followTasks.clear();
	}

	private class FollowTask extends AsyncTask<Void, Void, String> {

		private UserInfoModel model;
		private boolean follow;

		public FollowTask(UserInfoModel model) {
			this.model = model;
			this.follow = model.getIsFollow() != 1;
		}

		@Override
		protected String doInBackground(Void... params) {
			if (follow) {
				return userService.followUser(model.getUserId());
			}
			return userService.unfollowUser(model.getUserId());
		}

		@Override
		protected void onPostExecute(String result) {
			followTasks.remove(this);
			if (result == null) {
				model.setIsFollow(follow ? 1 : 0);
				ObserverHelper.getInstance().getActivityObservable().updateUserInfo(model);
			} else {
				Toast.makeText(context, MCForumErrorUtil.convertErrorCode(context, result),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
