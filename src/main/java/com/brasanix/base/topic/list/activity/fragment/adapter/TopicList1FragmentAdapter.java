/*
 * Binds a list of forum topics and announcements to reusable list rows, filling each row's texts,
 * icons, thumbnail, location line and ad slots, and opening a detail screen when a row is tapped.
 * getView takes a recycled or newly inflated row from getTopicConvertView, whose holder is built
 * once by initTopic1FragmentAdapterHolder and kept as the view's tag. Thumbnails load
 * asynchronously through updateThumbnailImage, which tags the ImageView with the requested URL so
 * that a late result is dropped if the row has since been rebound. A tap passes through permission
 * checks before convertViewClickEvent builds the Intent for the matching detail activity.
 */
package com.brasanix.base.topic.list.activity.fragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brasanix.ad.android.model.AdModel;
import com.brasanix.ad.android.ui.widget.AdView;
import com.brasanix.base.activity.utils.MCColorUtil;
import com.brasanix.base.activity.utils.MCDateUtil;
import com.brasanix.base.activity.utils.MCStringBundleUtil;
import com.brasanix.base.topic.detail.activity.AnnounceDetailActivity;
import com.brasanix.base.topic.detail.activity.PostsDetailFragmentActivity;
import com.brasanix.base.topic.list.activity.SearchTopicListFragmentActivity;
import com.brasanix.base.topic.list.activity.TopicListFragmentActivity;
import com.brasanix.base.topic.list.activity.fragment.adapter.holder.Topic1FragmentAdapterHolder;
import com.brasanix.forum.android.db.SharedPreferencesDB;
import com.brasanix.forum.android.model.AnnoModel;
import com.brasanix.forum.android.model.TopicModel;
import com.brasanix.forum.android.service.PermService;
import com.brasanix.forum.android.service.impl.PermServiceImpl;
import com.brasanix.forum.android.service.impl.UserServiceImpl;
import com.brasanix.forum.android.util.AsyncTaskLoaderImage;
import com.brasanix.forum.android.util.MCResource;
import com.brasanix.forum.android.util.StringUtil;

import java.util.HashMap;
import java.util.List;

public class TopicList1FragmentAdapter extends BaseAdapter {

    /**
     * Padding placed between a location name and its distance text in the location line.
     */
    private final String TEXT_BLANK = "   ";
    /**
     * Passed as the tag argument to every AdView.showAd call in getView.
     */
    private final String TAG;

    /**
     * Backs getCount, getItem and getItemId directly, so every row position is an index into this
     * list.
     */
    private List<TopicModel> topicList;

    private Context context;
    private MCResource resource;
    private String boardName;
    private AsyncTaskLoaderImage asyncTaskLoaderImage;
    private PermService permService;
    private LayoutInflater inflater;
    /**
     * Used to post loaded thumbnail bitmaps back to its own thread from the image loader callback.
     */
    private Handler mHandler;

    /**
     * A value of 1 turns on the location line in getView; any other value leaves the location box
     * untouched, so it keeps whatever the layout or an earlier binding of the recycled row set.
     */
    private int topicType;

    private HashMap<Integer, List<AdModel>> adHashMap;
    /**
     * Ad slot ids: adTopPosition feeds the top ad on row 0, and adBottomPosition feeds the in-list
     * ads at offsets 9 and 19 of each block of 20 rows.
     */
    private int adTopPosition;
    private int adBottomPosition;
    private int tabType;

    public TopicList1FragmentAdapter(Context context, String boardName,
                                     List<TopicModel> topicList, Handler mHandler,
                                     LayoutInflater inflater, int pageSize,
                                     AsyncTaskLoaderImage asyncTaskLoaderImage, int tabType,
                                     int topicType, int adTopPosition, int adBottomPosition, String TAG) {
        this.context = context;
        this.boardName = boardName;
        this.topicList = topicList;
        this.inflater = inflater;
        this.mHandler = mHandler;
        resource = MCResource.getInstance(context);
        this.asyncTaskLoaderImage = asyncTaskLoaderImage;
        permService = new PermServiceImpl(context);
        this.topicType = topicType;
        this.tabType = tabType;
        this.adTopPosition = adTopPosition;
        this.adBottomPosition = adBottomPosition;
        this.TAG = TAG;
    }

    public HashMap<Integer, List<AdModel>> getAdHashMap() {
        return adHashMap;
    }

    public void setAdHashMap(HashMap<Integer, List<AdModel>> adHashMap) {
        this.adHashMap = adHashMap;
    }

    public List<TopicModel> getTopicList() {
        return topicList;
    }

    /**
     * Replaces only the list reference; the caller must call notifyDataSetChanged before the list
     * redraws with the new data.
     */
    public void setTopicList(List<TopicModel> topicList) {
        this.topicList = topicList;
    }

    @Override
    public int getCount() {
        return getTopicList().size();
    }

    @Override
    public Object getItem(int position) {
        return getTopicList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the topic id as the row id, so ids follow the data rather than the row position.
        return getTopicList().get(position).getTopicId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TopicModel topicModel = getTopicList().get(position);

        View topicConvertView = getTopicConvertView(convertView);
        final Topic1FragmentAdapterHolder holder = (Topic1FragmentAdapterHolder) topicConvertView.getTag();

        // The in-list ad view is made visible on every bind, and both ad views are then freed, so
        // a recycled row does not keep the ad it showed at its previous position.
        holder.getAdView().setVisibility(View.VISIBLE);

        holder.getTopAdview().free();
        holder.getAdView().free();

        // ads: top of the list, then the middle and end of every block of 20 items
        if (position == 0) {
            holder.getTopAdview().setVisibility(View.VISIBLE);
            holder.getTopAdview().showAd(TAG, adTopPosition, position);
        } else {
            // Example: positions 9, 29 and 49 take the middle slot, and positions 19 and 39 take
            // the end slot. For the middle slot, a second id is chosen by the host activity type
            // (topic list or search list) and read from a string resource through getAdPosition.
            if (position % 20 == 9) {

                holder.getAdView().showAd(TAG, adBottomPosition, position);
                if (context instanceof TopicListFragmentActivity) {
                    holder.getAdView().showAd(TAG, getAdPosition("mc_forum_topic_list_position_milld"), position);
                } else if (context instanceof SearchTopicListFragmentActivity) {
                    holder.getAdView().showAd(TAG, getAdPosition("mc_forum_search_topic_position_milld"), position);
                }
            } else if (position % 20 == 19) {

                holder.getAdView().showAd(TAG, adBottomPosition, position);
            }
        }
        // Stays empty unless a mark applies; whatever it holds becomes the prefix of the title and
        // the range that is recoloured.
        String signText = "";
        if (topicModel instanceof AnnoModel) {
            AnnoModel annoModel = (AnnoModel) topicModel;
            signText = resource.getString("mc_forum_announce_mark");
            holder.getTopicPublishUserText().setText(annoModel.getAuthor());
            // A negative date is treated as no date and shown as empty text instead of a formatted
            // value.
            if (annoModel.getAnnoStartDate() >= 0) {
                holder.getTopicLastUpdateTimeText().setText(MCDateUtil.convertTime(context,
                        annoModel.getAnnoStartDate(), resource, "yyyy-MM-dd"));
            } else {
                holder.getTopicLastUpdateTimeText().setText("");
            }
            holder.getTopicReplyHitText().setText(topicModel.getHitCount() + "");
            holder.getTopicCommentsText().setText(topicModel.getReplieCount() + "");

            // Announcements never show a thumbnail, whatever picPath holds, nor top or essence icons.
            holder.getPreviewImage().setVisibility(View.GONE);
            holder.getDingImg().setVisibility(View.GONE);
            holder.getJingImg().setVisibility(View.GONE);
        } else {
            holder.getTopicPublishUserText().setText(topicModel.getUserNickName());
            if (topicModel.getLastReplyDate() >= 0) {
                holder.getTopicLastUpdateTimeText().setText(MCDateUtil.convertTime(context,
                        topicModel.getLastReplyDate(), resource, "yyyy-MM-dd"));
            } else {
                holder.getTopicLastUpdateTimeText().setText("");
            }
            holder.getTopicReplyHitText().setText(topicModel.getHitCount() + "");
            holder.getTopicCommentsText().setText(topicModel.getReplieCount() + "");


            // Essence takes precedence over top: the essence branch below hides the top icon even
            // when getTop is 1.
            if (topicModel.getTop() == 1) {
                holder.getDingImg().setVisibility(View.VISIBLE);
            } else {
                holder.getDingImg().setVisibility(View.GONE);
            }
            if (topicModel.getEssence() == 1) {
                holder.getJingImg().setVisibility(View.VISIBLE);
                holder.getDingImg().setVisibility(View.GONE);
            } else {
                holder.getJingImg().setVisibility(View.GONE);
            }

            // Marks are joined in a fixed order, essence then hot, and the poll label in brackets
            // is appended when the type is 1. Example: a hot poll that is not essence gives the
            // hot mark followed by the bracketed poll text.
            if (topicModel.getHot() == 1 && topicModel.getEssence() == 1) {
                signText = resource.getString("mc_forum_essence_posts_mark");
                signText += resource.getString("mc_forum_hot_posts_mark");
            } else if (topicModel.getHot() == 1) {
                signText = resource.getString("mc_forum_hot_posts_mark");
            } else if (topicModel.getEssence() == 1) {
                signText = resource.getString("mc_forum_essence_posts_mark");
            }
            if (topicModel.getType() == 1) {
                signText = signText + "[" + resource.getString("mc_forum_poll")
                        + "]";
            }
        }

        final String titleContent = signText + topicModel.getTitle();
        // Only the mark prefix is recoloured. An empty prefix gives a range of 0 to 0, so nothing
        // is coloured.
        holder.getTopicTitleText().setText(titleContent);
        MCColorUtil.setTextViewPart(context, holder.getTopicTitleText(), titleContent, 0,
                signText.length(), "mc_forum_text6_normal_color");

        // The tag names the thumbnail this row waits for; none until updateThumbnailImage sets it.
        holder.getPreviewImage().setTag(null);
        if (topicModel.getPicPath() != null
                && !topicModel.getPicPath().trim().equals("")) {
            // A status of 0 hides the thumbnail even when a picture path exists. Otherwise the
            // placeholder drawable shows until a downloaded bitmap replaces it.
            if (topicModel.getStatus() != 0) {

                holder.getPreviewImage().setVisibility(View.VISIBLE);
                holder.getPreviewImage()
                        .setImageResource(
                                resource.getDrawableId("mc_forum_add_new_img"));
                // The request URL is the topic's base URL followed by its picture path.
                updateThumbnailImage(topicModel.getBaseUrl()
                        + topicModel.getPicPath(), holder.getPreviewImage());
            } else {
                holder.getPreviewImage().setVisibility(View.GONE);
            }
        } else {
            holder.getPreviewImage().setVisibility(View.GONE);
        }

        if (topicType == 1) {
            // The box is hidden only when there is neither a location string nor a distance of
            // zero or more.
            if (StringUtil.isEmpty(topicModel.getLocation())
                    && topicModel.getDistance() < 0) {
                holder.getLocationBox().setVisibility(View.GONE);
            } else {
                holder.getLocationBox().setVisibility(View.VISIBLE);
                String location = topicModel.getLocation();
                // Integer division to whole thousands selects the format. A distance of 850 gives
                // 0, so str1 is used with 850. A distance of 2500 gives 2, so str2 is used with 2
                // and the remaining 500 is dropped.
                int distance = topicModel.getDistance() / 1000;
                if (distance == 0) {
                    distance = topicModel.getDistance();
                    // The displayed text is the location string followed by padding and the
                    // formatted distance.
                    location += TEXT_BLANK
                                    + MCStringBundleUtil.resolveString(
                                    resource.getStringId("mc_forum_surround_distance_str1"),
                                    distance + "", context);
                } else {
                    location += TEXT_BLANK
                                    + MCStringBundleUtil.resolveString(
                                    resource.getStringId("mc_forum_surround_distance_str2"),
                                    distance + "", context);
                }

                holder.getLocationText().setText(location);

                // Recolours only the appended distance part, from the end of the original location
                // string to the end of the combined text.
                MCColorUtil.setTextViewPart(context, holder.getLocationText(),
                        location, topicModel.getLocation().length(), location.length(),
                        "mc_forum_text_unapparent_color");
            }
        }

        // Upload type 2 shows the voice icon; every other type hides it.
        if (topicModel.getUploadType() == 2) {
            holder.getTopicVoiceImg().setVisibility(View.VISIBLE);
        } else {
            holder.getTopicVoiceImg().setVisibility(View.GONE);
        }

        // A new listener is set on each bind so that it captures this row's topic, replacing the
        // listener from the row's previous use.
        topicConvertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (topicModel instanceof AnnoModel) {
                    convertViewClickEvent(topicModel);
                } else {
                    // Checks run in order. Announcements and the signed-in user's own topics open
                    // at once. Otherwise the user-group read permission and this board's read
                    // permission must both equal 1, and a topic with visible value 3 also needs
                    // the group type system. Each failed check shows a toast instead of
                    // navigating.
                    if (topicModel.getUserId() == new UserServiceImpl(context).getLoginUserId()) {
                        convertViewClickEvent(topicModel);
                    } else {
                        if ((permService.getPermNum("usergroup", "read", -1) == 1)
                                && (permService.getPermNum("boards", "read",
                                topicModel.getBoardId()) == 1)) {
                            if (topicModel.getVisible() == 3) {
                                if (!StringUtil.isEmpty(permService
                                        .getGroupType())
                                        && "system".equals(permService
                                        .getGroupType())) {
                                    convertViewClickEvent(topicModel);
                                } else {
                                    Toast.makeText(
                                            context,
                                            resource.getString("mc_forum_permission_only_moderator_see"),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                convertViewClickEvent(topicModel);
                            }

                        } else {
                            Toast.makeText(
                                    context,
                                    resource.getString("mc_forum_permission_cannot_read_topic"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        return topicConvertView;
    }

    private View getTopicConvertView(View convertView) {
        // Inflates with a null parent only when there is no view to recycle, then attaches the
        // holder as the tag, which getView casts back on every bind.
        if (null == convertView) {
            convertView = inflater.inflate(resource.getLayoutId("mc_forum_topic_list1_fragment_item"), null);
            Topic1FragmentAdapterHolder holder = new Topic1FragmentAdapterHolder();
            initTopic1FragmentAdapterHolder(convertView, holder);
            convertView.setTag(holder);
        }
        return convertView;
    }

    /**
     * Looks up each child view once per inflated row by resource name through MCResource, so later
     * binds of the same row reuse the references without searching the view tree.
     */
    private void initTopic1FragmentAdapterHolder(View convertView, Topic1FragmentAdapterHolder holder) {

        holder.setAdView((AdView) convertView.findViewById(resource.getViewId("mc_ad_box")));
        holder.setTopAdview((AdView) convertView.findViewById(resource.getViewId("mc_ad_top_box")));

        holder.setPreviewImage((ImageView) convertView.findViewById(resource.getViewId("mc_forum_thumbnail_img")));

        holder.setTopicVoiceImg((ImageView) convertView.findViewById(resource.getViewId("mc_forum_topic_voice_img")));

        holder.setTopicTitleText((TextView) convertView.findViewById(resource.getViewId("mc_forum_topic_title_text")));
        holder.setTopicLastUpdateTimeText((TextView) convertView.findViewById(resource.getViewId("mc_forum_last_update_time_text")));
        holder.setTopicPublishUserText((TextView) convertView.findViewById(resource.getViewId("mc_forum_nickname_text")));
        holder.setTopicReplyHitText((TextView) convertView.findViewById(resource.getViewId("mc_forum_reply_hit_text")));
        holder.setTopicCommentsText((TextView) convertView.findViewById(resource.getViewId("mc_forum_reply_comments_text")));

        holder.setDingImg((ImageView) convertView.findViewById(resource.getViewId("mc_forum_ding_img")));
        holder.setJingImg((ImageView) convertView.findViewById(resource.getViewId("mc_forum_jing_img")));

        holder.setLocationBox((LinearLayout) convertView.findViewById(resource.getViewId("mc_forum_location_box")));
        holder.setLocationText((TextView) convertView.findViewById(resource.getViewId("mc_forum_location_text")));
    }

    private void updateThumbnailImage(final String imgUrl, final ImageView imageView) {
        // The tag is set before any load so the posted runnable can compare against it. It is set
        // even when the picture mode flag is off; in that case no load starts and the placeholder
        // stays.
        imageView.setTag(imgUrl);
        if (SharedPreferencesDB.getInstance(context).getPicModeFlag()) {
            // Requests a 100x100 variant built by formatUrl, while the tag and the later
            // comparison use the unformatted URL.
            asyncTaskLoaderImage.loadAsync(AsyncTaskLoaderImage.formatUrl(imgUrl, "100x100"),
                    new AsyncTaskLoaderImage.BitmapImageCallback() {
                        @Override
                        public void onImageLoaded(final Bitmap image, String url) {
                            if (image != null) {
                                // The bitmap is applied through mHandler.post, so the ImageView is
                                // touched on the handler's thread rather than the loader's
                                // callback thread. A null image leaves the placeholder in place,
                                // and a row reused for another topic since is left alone.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (image != null && imgUrl.equals(imageView.getTag())) {
                                            imageView.setVisibility(View.VISIBLE);
                                            imageView.setImageBitmap(image);
                                        }
                                    }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * Announcements open AnnounceDetailActivity keyed by the announcement id. Topics open
     * PostsDetailFragmentActivity keyed by the topic id, along with the author, thumbnail path,
     * type, top, essence and status values taken from the model. boardName comes from the adapter
     * in both cases, not from the model.
     */
    private void convertViewClickEvent(TopicModel topicModel) {
        if (topicModel instanceof AnnoModel) {
            Intent intent = new Intent(context, AnnounceDetailActivity.class);
            intent.putExtra("boardId", topicModel.getBoardId());
            intent.putExtra("boardName", boardName);
            intent.putExtra("announceId", ((AnnoModel) topicModel).getAnnoId());
            intent.putExtra("baseUrl", topicModel.getBaseUrl());
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context,
                    PostsDetailFragmentActivity.class);
            intent.putExtra("boardId", topicModel.getBoardId());
            intent.putExtra("boardName", boardName);
            intent.putExtra("topicId", topicModel.getTopicId());
            intent.putExtra("topicUserId", topicModel.getUserId());
            intent.putExtra("baseUrl", topicModel.getBaseUrl());
            intent.putExtra("thumbnailImageUrl", topicModel.getPicPath());
            intent.putExtra("type", topicModel.getType());
            intent.putExtra("topic_stick", topicModel.getTop());
            intent.putExtra("topic_essence", topicModel.getEssence());
            intent.putExtra("topicStatus", topicModel.getStatus());
            context.startActivity(intent);
        }
    }

    /**
     * Reads the named string resource and parses it as an int; a string that is not numeric makes
     * the Integer constructor throw NumberFormatException.
     */
    private int getAdPosition(String position) {
        return new Integer(resource.getString(position));
    }
}
