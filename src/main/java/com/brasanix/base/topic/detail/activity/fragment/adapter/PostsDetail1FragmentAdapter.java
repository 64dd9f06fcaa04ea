/*
 * Feeds an ExpandableListView in which each post is a group row and there are no child rows.
 * getGroupView builds each row from the PostsModel at that position. A topic fills the header with
 * title marks, and a reply fills it with its floor and location. updateContentView then rebuilds
 * the content box item by item, loading images through updateContentImage and the shared image
 * loader. The host fragment passes in the list, a handler for main-thread work and itself, and
 * sets the flags before rows are drawn. The reply button opens ReplyTopicActivity using the
 * fragment's arguments and user list.
 */
package com.brasanix.base.topic.detail.activity.fragment.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brasanix.ad.android.ui.widget.AdView;
import com.brasanix.base.activity.ReplyTopicActivity;
import com.brasanix.base.activity.fragment.adapter.BaseSoundListAdapter;
import com.brasanix.base.activity.utils.MCDateUtil;
import com.brasanix.base.activity.utils.MCFaceUtil;
import com.brasanix.base.activity.utils.MCStringBundleUtil;
import com.brasanix.base.topic.detail.activity.fragment.BasePostsDetailFragment;
import com.brasanix.forum.android.db.SharedPreferencesDB;
import com.brasanix.forum.android.model.PostsModel;
import com.brasanix.forum.android.model.ReplyModel;
import com.brasanix.forum.android.model.SoundModel;
import com.brasanix.forum.android.model.TopicContentModel;
import com.brasanix.forum.android.model.TopicModel;
import com.brasanix.forum.android.model.UserInfoModel;
import com.brasanix.forum.android.service.PermService;
import com.brasanix.forum.android.service.impl.PermServiceImpl;
import com.brasanix.forum.android.util.AsyncTaskLoaderImage;
import com.brasanix.forum.android.util.MCResource;
import com.brasanix.forum.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts of one topic: one group per post with author, time, floor, the topic's title, a reply
 * button and the post's content items (text with faces, images, sound rows that play).
 * Sound rows come from a BaseSoundListAdapter used only as their maker, since that class is a
 * flat-list adapter and this one is expandable.
 */
public class PostsDetail1FragmentAdapter extends BaseExpandableListAdapter {

	/** The editor opened from a reply button answers this request; the posts reload on success. */
	public static final int REPLY_REQUEST = 302;

	private Context context;
	private MCResource resource;
	/**
	 * Held by reference, not copied. setPostsList swaps it without notifying the list view, so
	 * callers must call notifyDataSetChanged afterwards.
	 */
	private List<PostsModel> postsList;
	/**
	 * 1 marks a poll topic, which adds a bracketed poll label before the title.
	 */
	private int topicType;
	private long boardId;
	/**
	 * Image callbacks set their bitmap only inside runnables posted to this handler.
	 */
	private Handler mHandler;
	private LayoutInflater inflater;
	private AsyncTaskLoaderImage asyncTaskLoaderImage;
	private BasePostsDetailFragment fragment;
	private String TAG;
	private PermService permService;
	private BaseSoundListAdapter soundAdapter;
	/**
	 * The ad view of the most recent row drawn for position 0, kept so destroy can free it.
	 */
	private AdView topAdView;
	/**
	 * A value of 1 adds the top or essence mark to the topic row's title; any other value adds
	 * nothing.
	 */
	private int topFlag, essenceFlag, topicStatusFlag;

	public PostsDetail1FragmentAdapter(Context context, List<PostsModel> postsList, int topicType,
			long boardId, String boardName, String thumbnailUrl, Handler mHandler,
			LayoutInflater inflater, AsyncTaskLoaderImage asyncTaskLoaderImage,
			BasePostsDetailFragment fragment, String TAG) {
		this.context = context;
		this.postsList = postsList;
		this.topicType = topicType;
		this.boardId = boardId;
		this.mHandler = mHandler;
		this.inflater = inflater;
		this.asyncTaskLoaderImage = asyncTaskLoaderImage;
		this.fragment = fragment;
		this.TAG = TAG;
		resource = MCResource.getInstance(context);
		permService = new PermServiceImpl(context);
		// This anonymous subclass is used only to build sound rows. Its list methods are stubs
		// that report no items, and getSoundView1 inflates the audio item layout and binds it with
		// initSoundView1 from the base class.
		soundAdapter = new BaseSoundListAdapter(context, TAG, inflater) {

			@Override
			public int getCount() {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return null;
			}

			@Override
			public View getSoundView1(SoundModel soundModel) {
				View convertView = inflater.inflate(resource.getLayoutId("mc_forum_topic1_audio_item"), null);
				return initSoundView1(convertView, soundModel);
			}
		};
	}

	public void setTopFlag(int topFlag) {
		this.topFlag = topFlag;
	}

	public void setEssenceFlag(int essenceFlag) {
		this.essenceFlag = essenceFlag;
	}

	/**
	 * Kept only: nothing in a topic's posts depends on its status.
	 */
	public void setTopicStatusFlag(int topicStatusFlag) {
		this.topicStatusFlag = topicStatusFlag;
	}

	public void setPostsList(List<PostsModel> postsList) {
		this.postsList = postsList;
	}

	/**
	 * Call this when the host goes away. Only the first post's ad is held here; ads in other rows
	 * are freed only when those rows are rebound.
	 */
	public void destroy() {
		if (topAdView != null) {
			topAdView.free();
		}
	}

	@Override
	public int getGroupCount() {
		return postsList.size();
	}

	@Override
	public PostsModel getGroup(int groupPosition) {
		return postsList.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * No child rows: PostsDetail1Fragment expands groups by the list's row count, which holds
	 * only the groups when they have no children. A post's content shows in its group row.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return 0;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, which shift when the list changes, so they are not stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Rows are reused, so every view below is reset on each bind; nothing is cached in a
		// holder.
		if (convertView == null) {
			convertView = inflater.inflate(resource.getLayoutId("mc_forum_posts_detail1_item"), null);
		}
		AdView adView = (AdView) convertView.findViewById(resource.getViewId("mc_ad_top_box"));
		TextView userText = (TextView) convertView.findViewById(resource.getViewId("mc_forum_posts_user_text"));
		TextView timeText = (TextView) convertView.findViewById(resource.getViewId("mc_forum_posts_time_text"));
		TextView floorText = (TextView) convertView.findViewById(resource.getViewId("mc_forum_posts_floor_text"));
		TextView titleText = (TextView) convertView.findViewById(resource.getViewId("mc_forum_posts_title_text"));
		Button replyBtn = (Button) convertView.findViewById(resource.getViewId("mc_forum_posts_reply_btn"));
		LinearLayout contentLayout = (LinearLayout) convertView.findViewById(resource.getViewId("mc_forum_posts_content_layout"));
		TextView locationText = (TextView) convertView.findViewById(resource.getViewId("mc_forum_posts_location_text"));

		// Recycled rows free their ad first; only the first post shows one.
		adView.free();
		if (groupPosition == 0) {
			adView.setVisibility(View.VISIBLE);
			// The ad position id is read as a string resource and boxed with new Integer. That
			// string must hold a decimal integer, or a NumberFormatException is thrown.
			adView.showAd(TAG, new Integer(resource.getString("mc_forum_posts_detail_position")), groupPosition);
			topAdView = adView;
		} else {
			adView.setVisibility(View.GONE);
		}

		// A model with a topic is the opening post. Any other model must carry a reply, which the
		// else branch reads without a null check.
		PostsModel model = getGroup(groupPosition);
		TopicModel topic = model.getTopic();
		final ReplyModel reply = model.getReply();
		if (topic != null) {
			userText.setText(topic.getUserNickName());
			timeText.setText(MCDateUtil.convertTime(context, topic.getCreateDate(), resource));
			floorText.setText(resource.getString("mc_forum_posts_topic_label"));
			// Marks are added in a fixed order. For example, topFlag 1, essenceFlag 1 and
			// topicType 1 give top mark + essence mark + [poll] + title; with all flags off the
			// title stands alone.
			String signText = "";
			if (topFlag == 1) {
				signText += resource.getString("mc_forum_top_posts_mark");
			}
			if (essenceFlag == 1) {
				signText += resource.getString("mc_forum_essence_posts_mark");
			}
			if (topicType == 1) {
				signText += "[" + resource.getString("mc_forum_poll") + "]";
			}
			titleText.setVisibility(View.VISIBLE);
			locationText.setVisibility(View.GONE);
			titleText.setText(signText + topic.getTitle());
			updateContentView(topic.getTopicContentList(), contentLayout);
		} else {
			userText.setText(reply.getUserNickName());
			timeText.setText(MCDateUtil.convertTime(context, reply.getPostsDate(), resource));
			// The floor number is turned into text and filled into the floor format string; for
			// example, floor 3 passes "3".
			floorText.setText(MCStringBundleUtil.resolveString(resource.getStringId("mc_forum_posts_floor"),
					reply.getFloor() + "", context));
			titleText.setVisibility(View.GONE);
			locationText.setText(reply.getLocation());
			// Shown only when the reply has a location, so a reused row drops any earlier one.
			locationText.setVisibility(StringUtil.isEmpty(reply.getLocation()) ? View.GONE : View.VISIBLE);
			updateContentView(reply.getReplyContentList(), contentLayout);
		}

		// Set on every bind so the listener holds this row's reply, not that of the post the view
		// showed before.
		replyBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both the user-group permission (board -1) and this board's permission must equal
				// 1. Any other value in either one shows the cannot-reply toast.
				if (permService.getPermNum("usergroup", "reply", -1L) == 1
						&& permService.getPermNum("boards", "reply", boardId) == 1) {
					Intent intent = new Intent(context, ReplyTopicActivity.class);
					intent.putExtra("boardId", boardId);
					// The topic id comes from the fragment's arguments and is 0 when absent.
					intent.putExtra("topicId", fragment.getArguments().getLong("topicId", 0));
					// -1 when replying to the opening post, whose model has no reply.
					intent.putExtra("toReplyId", reply == null ? -1L : reply.getReplyPostsId());
					intent.putExtra("isQuoteTopic", true);
					intent.putExtra("pageFrom", 0L);
					// Copied into an ArrayList so that the Serializable overload of putExtra
					// applies, since a plain List matches no overload. The context is then cast to
					// Activity, so it must be one.
					intent.putExtra("postsUserList", new ArrayList<UserInfoModel>(fragment.getPostsUserList()));
					((Activity) context).startActivityForResult(intent, REPLY_REQUEST);
				} else {
					Toast.makeText(context, resource.getString("mc_forum_permission_cannot_reply_topic"), Toast.LENGTH_SHORT).show();
				}
			}
		});
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return null;
	}

	/**
	 * Clears the box first because a reused row still holds the previous post's items. Type 0 is
	 * text with faces, 1 is an image and 5 is a sound row; other types are skipped, and a null
	 * list leaves the box empty.
	 */
	private void updateContentView(List<TopicContentModel> contentList, LinearLayout contentLayout) {
		contentLayout.removeAllViews();
		for (int i = 0; contentList != null && i < contentList.size(); i++) {
			TopicContentModel topicContent = contentList.get(i);
			View view = null;
			if (topicContent.getType() == 0) {
				view = inflater.inflate(resource.getLayoutId("mc_forum_topic1_text_item"), null);
				TextView topicInfoText = (TextView) view.findViewById(resource.getViewId("mc_forum_topic_info_text"));
				MCFaceUtil.setStrToFace(topicInfoText, topicContent.getInfor(), context);
			} else if (topicContent.getType() == 1) {
				view = inflater.inflate(resource.getLayoutId("mc_forum_topic1_img_item"), null);
				ImageView topicInfoImg = (ImageView) view.findViewById(resource.getViewId("mc_forum_topic_info_img"));
				// The placeholder stays until a load finishes. It also stays when the item has no
				// image name or picture mode is off.
				topicInfoImg.setImageResource(resource.getDrawableId("mc_forum_add_new_img"));
				if (!StringUtil.isEmpty(topicContent.getInfor())) {
					// The full address is the base URL plus the item's name, joined with no
					// separator.
					updateContentImage(topicInfoImg, topicContent.getBaseUrl() + topicContent.getInfor());
				}
			} else if (topicContent.getType() == 5) {
				view = soundAdapter.getSoundView(topicContent.getSoundModel());
			}
			if (view != null) {
				contentLayout.addView(view);
			}
		}
	}

	private void updateContentImage(final ImageView imageView, String imgUrl) {
		// Picture mode defaults to on; when it is off, no request is made.
		if (SharedPreferencesDB.getInstance(context).getPicModeFlag()) {
			// Asks for the 320x480 form of the image through formatUrl.
			asyncTaskLoaderImage.loadAsync(AsyncTaskLoaderImage.formatUrl(imgUrl, "320x480"),
					new AsyncTaskLoaderImage.BitmapImageCallback() {

						@Override
						public void onImageLoaded(final Bitmap bitmap, String imageUrl) {
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									// Skips null or recycled bitmaps, since a recycled bitmap
									// cannot be drawn.
									if (bitmap != null && !bitmap.isRecycled()) {
										imageView.setImageBitmap(bitmap);
									}
								}
							});
						}
					});
		}
	}
}
