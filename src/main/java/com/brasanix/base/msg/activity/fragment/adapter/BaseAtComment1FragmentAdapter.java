/*
 * Binds a list of reply-notice entries to list rows, one row per notice, and inserts ad slots at
 * page boundaries. getView reuses a view holder, picks which ad box to show, then calls updateView
 * to fill the avatar, name, time, reply body and quote. updateView attaches click handlers that
 * check read or reply permission and start the post-detail or reply screen. Reply bodies made of
 * parts are rebuilt through updateDetailView, and images load asynchronously with results posted
 * back through the shared Handler. The pageFrom field is written on each bind and read later when
 * a reply button is clicked.
 */
package com.brasanix.base.msg.activity.fragment.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brasanix.ad.android.ui.widget.AdView;
import com.brasanix.base.activity.ReplyTopicActivity;
import com.brasanix.base.activity.constant.MCConstant;
import com.brasanix.base.activity.fragment.adapter.BaseSoundListAdapter;
import com.brasanix.base.activity.helper.MCForumHelper;
import com.brasanix.base.activity.utils.MCDateUtil;
import com.brasanix.base.activity.utils.MCFaceUtil;
import com.brasanix.base.msg.activity.fragment.AtMessage1Fragment;
import com.brasanix.base.msg.activity.fragment.CommentMessage1Fragment;
import com.brasanix.base.msg.activity.fragment.adapter.holder.BaseAtComment1FragmentAdapterHolder;
import com.brasanix.base.topic.detail.activity.PostsDetailFragmentActivity;
import com.brasanix.forum.android.db.SharedPreferencesDB;
import com.brasanix.forum.android.model.PostsNoticeModel;
import com.brasanix.forum.android.model.SoundModel;
import com.brasanix.forum.android.model.TopicContentModel;
import com.brasanix.forum.android.service.PermService;
import com.brasanix.forum.android.service.impl.PermServiceImpl;
import com.brasanix.forum.android.util.AsyncTaskLoaderImage;
import com.brasanix.forum.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter whose rows come from noticeList; the list is held by reference, so callers that
 * change it or replace it through setNoticeList must refresh the list view themselves.
 */
public class BaseAtComment1FragmentAdapter extends BaseSoundListAdapter implements MCConstant {

    private List<PostsNoticeModel> noticeList;
    private Handler mHandler;
    private Fragment fragment;
    private int pageSize;
    private int adTopPosition;
    private int adBottomPosition;
    private PermService permService;
    private SharedPreferencesDB sharedPreferencesDB;
    /**
     * Marks which message screen the reply came from. It stays at its default of 0 until getView
     * runs with a known fragment type.
     */
    private long pageFrom;
    private String TAG;

    /**
     * pageSize sets where bottom ads appear, so it must be positive. The permission service and
     * preferences handle are created once here and shared by every row's click handlers.
     */
    public BaseAtComment1FragmentAdapter(Context context,
            List<PostsNoticeModel> noticeList, Handler mHandler, LayoutInflater inflater,
            int adTopPosition, int adBottomPosition, int pageSize, Fragment fragment, String TAG) {
        super(context, context.toString(), inflater);
        this.noticeList = noticeList;
        this.mHandler = mHandler;
        this.fragment = fragment;
        this.pageSize = pageSize;
        this.adTopPosition = adTopPosition;
        this.adBottomPosition = adBottomPosition;
        permService = new PermServiceImpl(context);
        sharedPreferencesDB = SharedPreferencesDB.getInstance(context);
        this.TAG = TAG;
    }

    @Override
    public int getCount() {
        return noticeList.size();
    }

    @Override
    public PostsNoticeModel getItem(int position) {
        return noticeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the notice's reply-remind id as the row id, so two notices with the same id report
        // the same row id.
        return noticeList.get(position).getReplyRemindId();
    }

    public List<PostsNoticeModel> getNoticeList() {
        return noticeList;
    }

    public void setNoticeList(List<PostsNoticeModel> noticeList) {
        this.noticeList = noticeList;
    }

    /**
     * Uses the view-holder pattern. A new row inflates the layout and caches its child views in a
     * holder stored as the view's tag. A recycled row takes its holder back from the tag, so every
     * field below must be reset on each call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final BaseAtComment1FragmentAdapterHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(resource.getLayoutId("mc_forum_message_base_at_comment1_fragment_item"), null);
            holder = new BaseAtComment1FragmentAdapterHolder();
            initBaseAtComment1FragmentAdapterHolder(convertView, holder);
            convertView.setTag(holder);
        } else {
            holder = (BaseAtComment1FragmentAdapterHolder)convertView.getTag();
        }

        final PostsNoticeModel model = getItem(position);

        // Row 0 gets the top ad, and the last row of each page gets the bottom ad. For example,
        // with pageSize 10, rows 9, 19 and 29 show the bottom box. With pageSize 1, every row
        // matches, and row 0 still takes the top branch. Because of the short-circuit, row 0 never
        // reaches the modulo.
        if (position == 0 || position % pageSize == pageSize - 1) {
            holder.getAdTop().free();
            holder.getAdBottom().free();
            if (position == 0) {
                holder.getAdTop().setVisibility(View.VISIBLE);
                holder.getAdTop().showAd(TAG, adTopPosition, position);
                holder.getAdBottom().setVisibility(View.GONE);
            } else {
                holder.getAdTop().setVisibility(View.GONE);
                holder.getAdBottom().setVisibility(View.VISIBLE);
                holder.getAdBottom().showAd(TAG, adBottomPosition, position);
            }
        } else {
            // Both ad boxes are freed on every path, because a recycled row may have held an ad
            // for its earlier position.
            holder.getAdTop().free();
            holder.getAdBottom().free();
            holder.getAdTop().setVisibility(View.GONE);
            holder.getAdBottom().setVisibility(View.GONE);
        }

        // pageFrom is set after the listeners are attached. This still works, because the reply
        // listener reads the field only when clicked.
        updateView(model, convertView, holder);
        // 1 marks the comment-message screen and 2 the at-message screen. For any other fragment
        // type, the previous value is left in place.
        if (fragment instanceof CommentMessage1Fragment) {
            pageFrom = 1L;
        } else if (fragment instanceof AtMessage1Fragment) {
            pageFrom = 2L;
        }
        return convertView;
    }

    /**
     * Looks up each child view once by its resource name and caches it in the holder. Later binds
     * of a recycled row then skip findViewById.
     */
    private void initBaseAtComment1FragmentAdapterHolder(View convertView,
            BaseAtComment1FragmentAdapterHolder holder) {
        holder.setAdTop((AdView) convertView.findViewById(resource.getViewId("mc_ad_top_box")));
        holder.setIcon((ImageView) convertView.findViewById(resource.getViewId("mc_forum_user_icon_img")));
        holder.setUserName((TextView) convertView.findViewById(resource.getViewId("mc_forum_notice_user_text")));
        holder.setTime((TextView) convertView.findViewById(resource.getViewId("mc_forum_notice_time_text")));
        holder.setContentText((TextView) convertView.findViewById(resource.getViewId("mc_forum_notice_content_text")));
        holder.setContentLayout((LinearLayout) convertView.findViewById(resource.getViewId("mc_forum_notice_content_layout")));
        holder.setQuoteText((TextView) convertView.findViewById(resource.getViewId("mc_forum_notice_quote_content_text")));
        holder.setCheckBtn((Button) convertView.findViewById(resource.getViewId("mc_forum_notice_check_btn")));
        holder.setReplyBtn((Button) convertView.findViewById(resource.getViewId("mc_forum_notice_reply_btn1")));
        holder.setAdBottom((AdView) convertView.findViewById(resource.getViewId("mc_ad_box")));
    }

    private void updateView(final PostsNoticeModel model, View convertView,
            final BaseAtComment1FragmentAdapterHolder holder) {

        // The avatar URL is the icon base URL joined to the icon name. With no icon name, the row
        // shows the default head drawable instead.
        if (!StringUtil.isEmpty(model.getIcon())) {
            updateImageView(holder.getIcon(), model.getIconUrl() + model.getIcon());
        } else {
            // Clearing the tag stops a pending avatar load for the row's previous notice from
            // drawing here. updateImageView draws only when the tag still equals the requested
            // URL.
            holder.getIcon().setTag(null);
            holder.getIcon().setImageDrawable(null);
            holder.getIcon().setBackgroundDrawable(resource.getDrawable("mc_forum_head"));
        }
        holder.getUserName().setText(model.getReplyNickName());

        holder.getTime().setText(MCDateUtil.convertTime(context, model.getReplyDate(), resource));

        // A non-empty list of content parts takes priority over the plain reply text. One of the
        // two views is always hidden, so a recycled row never shows both.
        List<TopicContentModel> contentList = model.getReplyContentList();

        if (contentList != null && contentList.size() > 0) {

            holder.getContentText().setVisibility(View.GONE);
            holder.getContentLayout().setVisibility(View.VISIBLE);

            updateDetailView(contentList, holder.getContentLayout());

        } else {
            holder.getContentText().setVisibility(View.VISIBLE);
            holder.getContentText().setText(model.getReplyContent());
            holder.getContentLayout().setVisibility(View.GONE);
        }

        // The quote line is hidden when there is no quote text. Otherwise the text is passed
        // through MCFaceUtil.setStrToFace.
        if (StringUtil.isEmpty(model.getQuoteContent())) {
            holder.getQuoteText().setVisibility(View.GONE);
        } else {
            holder.getQuoteText().setVisibility(View.VISIBLE);
            MCFaceUtil.setStrToFace(holder.getQuoteText(), model.getQuoteContent(), context);
        }

        // Listeners are replaced on every bind, so they capture this row's current model and not
        // the notice the recycled view showed before.
        holder.getCheckBtn().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 查看权限
                if (permService.getPermNum("usergroup", "read", -1L) == 1
                        && permService.getPermNum("boards", "read", model.getBoardId()) == 1) {
                    Intent intent = null;
                    // Both switch branches build the same target screen, so the forum style does
                    // not change where the intent goes.
                    switch (sharedPreferencesDB.getForumStyle()) {

                        case 1:
                            intent = new Intent(context, PostsDetailFragmentActivity.class);
                            break;
                        default:
                            intent = new Intent(context, PostsDetailFragmentActivity.class);
                            break;
                    }
                    intent.putExtra("topicId", model.getTopicId());
                    intent.putExtra("boardId", model.getBoardId());
                    context.startActivity(intent);
                } else {
                    warnMessageByStr(resource.getString("mc_forum_permission_cannot_read_topic"));
                }
            }

        });
        
        holder.getReplyBtn().setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Replying needs reply permission at both the user-group and the board level. This
                // mirrors the read check above.
                if (permService.getPermNum("usergroup", "reply", -1L) == 1
                        && permService.getPermNum("boards", "reply", model.getBoardId()) == 1){
                    Intent intent = null;
                    switch (sharedPreferencesDB.getForumStyle()) {
                        
                        case 1:
                            intent = new Intent(context, ReplyTopicActivity.class);
                            break;
                        default:
                            intent = new Intent(context, ReplyTopicActivity.class);
                            break;
                    }
                    // The reply screen gets the post being answered, its board and topic, a quote
                    // flag, the originating screen code, and an empty user list.
                    intent.putExtra("toReplyId", model.getReplyPostsId());
                    intent.putExtra("boardId", model.getBoardId());
                    intent.putExtra("topicId", model.getTopicId());
                    intent.putExtra("isQuoteTopic", true);
                    intent.putExtra("pageFrom", pageFrom);
                    intent.putExtra("postsUserList", new ArrayList());
                    context.startActivity(intent);
                } else {
                    warnMessageByStr(resource.getString("mc_forum_permission_cannot_reply_topic"));
                }
            }
        });
        
        holder.getIcon().setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The cast requires this adapter's context to be an Activity. Any other Context
                // would throw ClassCastException on click.
                MCForumHelper.gotoUserInfo((Activity)context, resource, model.getUserId());
            }
        });
    }

    /**
     * Rebuilds the layout from scratch on each bind. It clears the old child views first so a
     * recycled row does not keep parts from a previous notice. The layout is returned as well as
     * changed in place.
     */
    private LinearLayout updateDetailView(List<TopicContentModel> contentList,
            LinearLayout topicContentLayout) {
        if (contentList != null && contentList.size() > 0) {
            topicContentLayout.setVisibility(View.VISIBLE);
            topicContentLayout.removeAllViews();
            for (int i = 0, j = contentList.size(); i < j; i++) {

                TopicContentModel topicContent = contentList.get(i);

                View view = null;
                // Type 0 is text and type 1 is an image. Type 5 is a sound clip built by the
                // inherited getSoundView. Any other type leaves view null and is skipped.
                if (topicContent.getType() == 0) {
                    view = inflater.inflate(resource.getLayoutId("mc_forum_topic1_text_item"), null);
                    TextView topicInfoText = (TextView) view.findViewById(resource.getViewId("mc_forum_topic_info_text"));
                    // The raw text is set first, and then setStrToFace works on the same string.
                    topicInfoText.setText(topicContent.getInfor());
                    MCFaceUtil.setStrToFace(topicInfoText, topicContent.getInfor(), context);
                } else if (topicContent.getType() == 1) {
                    view = inflater.inflate(resource.getLayoutId("mc_forum_topic1_img_item"), null);
                    ImageView topicInfoImg = (ImageView) view.findViewById(resource.getViewId("mc_forum_topic_info_img"));
                    // The placeholder is shown before any load starts, so the slot has an image
                    // while loading, when picture mode is off, or when the load yields nothing.
                    topicInfoImg.setImageResource(resource.getDrawableId("mc_forum_add_new_img"));

                    // The URL is built even when the image name is empty. In that case it is not
                    // used, and the placeholder is applied again.
                    String imageUrl = topicContent.getBaseUrl() + topicContent.getInfor();

                    if (!StringUtil.isEmpty(topicContent.getInfor())) {
                        updateContentImage(topicInfoImg, imageUrl);
                    } else {
                        topicInfoImg.setImageResource(resource.getDrawableId("mc_forum_add_new_img"));
                    }
                } else if (topicContent.getType() == 5) {
                    SoundModel soundModel = topicContent.getSoundModel();
                    view = getSoundView(soundModel);
                }

                if (view != null) {
                    topicContentLayout.addView(view);
                }
            }
            topicContentLayout.setVisibility(View.VISIBLE);
        }
        return topicContentLayout;
    }

    private void updateImageView(final ImageView topicUserImg, final String imgUrl) {
        // Images are requested only when picture mode is enabled. Otherwise no request is made and
        // the icon view is left as it is. The view is tagged with its URL, so a late bitmap is not
        // drawn once the row has been reused for another notice.
        topicUserImg.setTag(imgUrl);
        if (SharedPreferencesDB.getInstance(context).getPicModeFlag()) {
            // Asks for a 100x100 variant through formatUrl. The callback may arrive off the UI
            // thread, so the bitmap is handed to mHandler before it touches the view.
            AsyncTaskLoaderImage.getInstance(context).loadAsync(
                    AsyncTaskLoaderImage.formatUrl(imgUrl,
                            "100x100"), 
                            new AsyncTaskLoaderImage.BitmapImageCallback() {

                                @Override
                                public void onImageLoaded(final Bitmap bitmap,
                                        String imageUrl) {

                                    mHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            // A null or recycled bitmap is dropped, and so is one
                                            // whose URL no longer matches the view's tag.
                                            if (bitmap != null
                                                    && !bitmap
                                                            .isRecycled()
                                                    && imgUrl.equals(topicUserImg.getTag())) {
                                                topicUserImg
                                                        .setImageBitmap(bitmap);
                                            }
                                        }
                                    });
                                }
                            });
        }
    }

    /**
     * Loads a content image at the 320x480 variant only when picture mode is on. It posts through
     * mHandler and accepts the result when the bitmap is non-null and not recycled.
     */
    private void updateContentImage(final ImageView topicUserImg, final String imgUrl) {
        if (SharedPreferencesDB.getInstance(context).getPicModeFlag()) {
            AsyncTaskLoaderImage.getInstance(context).loadAsync(
                    AsyncTaskLoaderImage.formatUrl(imgUrl,
                            "320x480"), 
                            new AsyncTaskLoaderImage.BitmapImageCallback() {

                                @Override
                                public void onImageLoaded(final Bitmap bitmap,
                                        String imageUrl) {

                                    mHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (bitmap != null
                                                    && !bitmap
                                                            .isRecycled()) {
                                                topicUserImg
                                                        .setImageBitmap(bitmap);
                                            }
                                        }
                                    });
                                }
                            });
        }
    }
    
    /**
     * Shows a short toast with the given text, used when a permission check fails.
     */
    private void warnMessageByStr(String str) {
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Inflates the audio-item layout and hands it to the inherited initSoundView1 to bind the
     * sound model.
     */
    @Override
    public View getSoundView1(SoundModel soundModel) {
        View convertView = inflater.inflate(resource.getLayoutId("mc_forum_topic1_audio_item"), null);
        return initSoundView1(convertView, soundModel);
    }
}
