/*
 * Shows a topic's posts in a pull-to-refresh expandable list, loads them page by page on
 * background tasks, and lets the user reply from a bottom bar. A RefreshTask goes back to page 1
 * and replaces the list, while a MoreTask moves to the next page and appends to it. Both fetch
 * through loadData, whose service call depends on showState. The list's top and bottom refresh
 * listeners start these tasks, and the reply bar, the refresh delegate and a successful reply
 * result all lead back to a refresh. initData must run before initViews, because the adapter is
 * built from the arguments and lists it sets up.
 */
package com.brasanix.base.topic.detail.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.brasanix.ad.android.ui.widget.manager.AdManager;
import com.brasanix.base.activity.utils.MCForumErrorUtil;
import com.brasanix.base.activity.view.MCReplyBottomView;
import com.brasanix.base.activity.widget.pulltorefresh.PullToRefreshExpandableListView;
import com.brasanix.base.topic.detail.activity.fragment.adapter.PostsDetail1FragmentAdapter;
import com.brasanix.forum.android.model.PostsModel;
import com.brasanix.forum.android.model.ReplyModel;
import com.brasanix.forum.android.model.TopicModel;
import com.brasanix.forum.android.model.UserInfoModel;
import com.brasanix.forum.android.service.PostsService;
import com.brasanix.forum.android.service.impl.PostsServiceImpl;
import com.brasanix.forum.android.util.MCLogUtil;
import com.brasanix.forum.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 回帖列表fragment
 *
 */
public class PostsDetail1Fragment extends BasePostsDetailFragment {

    /**
     * Labels log lines and is handed to the adapter; onDestroy recycles ads under this same tag,
     * so all three uses must stay equal.
     */
    public String TAG = "PostsDetail1Fragment";

    /**
     * 1-based page of the latest request; RefreshTask resets it to 1 and MoreTask advances it,
     * both before loadData reads it.
     */
    private int currentPage = 1;

    private long boardId = 0;
    private String boardName = "";
    private long topicId = 0;
    private long topicUserId = 0;
    private String thumbnailBaseUrl, thumbnailUrl;

    private PostsService postsService;
    private List<PostsModel> postsList;
    private int topicType;
    private MoreTask moreTask;
    private PullToRefreshExpandableListView pullToRefreshExpandableListView;

    private RefreshTask refreshTask;
    private MCReplyBottomView replyBottomView;
    private boolean isReplyRefresh = false;
    private int topFlag, essenceFlag, topicStatusFlag;

    /**
     * Passed to createPublishTopicJson as one-character strings when the reply body is built.
     */
    private final char splitChar = (char)223;//特殊分隔符
    private final char tagImg = (char)225;

    /**
     * These three fields, together with selectVisibleId, are passed unchanged into replyTopic on
     * every send.
     */
    private long toReplyId = -1;
    private boolean isQuoteTopic = false;//是否引用回复
    private long pageFrom = 0;

    private final int NORMAL_VISIBLE = 1;
    private final int REPLY_VISIBLE = 2;
    private final int ONLY_MODERATOR_VISIBLE = 3;
    /**
     * Visibility choice sent with each reply; starts at NORMAL_VISIBLE.
     */
    private int selectVisibleId = NORMAL_VISIBLE;

    /**
     * Lets outside callers reload the posts; the reload goes through the list's own refresh rather
     * than starting a task directly.
     */
    public RefreshDelegate refreshDelegate = new RefreshDelegate() {
        @Override
        public void refreshContent() {
            loadDataByNet();
        }
    };

    private interface RefreshDelegate {
        void refreshContent();
    }

    @Override
    protected void initData() {
        // The lists are created here because initViews passes postsList to the adapter
        // constructor.
        postsList = new ArrayList<PostsModel>();
        postsUserList = new ArrayList<UserInfoModel>();
        postsService = new PostsServiceImpl(activity);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing numeric keys fall back to 0, while missing string extras such as boardName,
            // baseUrl and thumbnailImageUrl become null, which overwrites the empty default.
            boardId = bundle.getLong("boardId", 0);
            boardName = bundle.getString("boardName");
            topicId = bundle.getLong("topicId", 0);
            topicUserId = bundle.getLong("topicUserId", 0);
            thumbnailBaseUrl = bundle.getString("baseUrl");
            thumbnailUrl = bundle.getString("thumbnailImageUrl");
            topicType = bundle.getInt("type", 0);
            topFlag = bundle.getInt("topic_stick", 0);
            essenceFlag = bundle.getInt("topic_essence", 0);
            topicStatusFlag = bundle.getInt("topicStatus", 0);
        }
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(resource.getLayoutId("mc_forum_posts_detail1_fragment"), container, false);
        pullToRefreshExpandableListView = (PullToRefreshExpandableListView) view.findViewById(resource.getViewId("mc_forum_lv"));
        replyBottomView = (MCReplyBottomView) view.findViewById(resource.getViewId("mc_forum_bottom_bar_box"));
        replyBottomView.setOuterBtnDisplay(2);
        // The adapter receives the same postsList instance that RefreshTask later clears and
        // refills.
        adapter = new PostsDetail1FragmentAdapter(activity, postsList, topicType, boardId, boardName, thumbnailUrl, mHandler, inflater, asyncTaskLoaderImage, this, TAG);
        ((PostsDetail1FragmentAdapter) adapter).setTopFlag(topFlag);
        ((PostsDetail1FragmentAdapter) adapter).setEssenceFlag(essenceFlag);
        ((PostsDetail1FragmentAdapter) adapter).setTopicStatusFlag(topicStatusFlag);
        pullToRefreshExpandableListView.setAdapter(adapter);
        // Removes the default expand/collapse arrow from each group.
        pullToRefreshExpandableListView.setGroupIndicator(null);

        return view;
    }

    @Override
    protected void initWidgetActions() {
        replyBottomView.setBottomListener(new MCReplyBottomView.BottomListener() {
            @Override
            public void onRefresh() {
                isReplyRefresh = true;
                // After a successful send, the posts are reloaded and a success message is shown.
                loadDataByNet();
                warnMessageById("mc_forum_reply_succ");
            }

            @Override
            public String sendReply(MCReplyBottomView.SimpleReplyModel simpleReplyModel) {
                // Builds the reply body from the bar's text, mentions, audio and uploaded
                // pictures, with the two separator characters passed as strings.
                String paramsText = postsService.createPublishTopicJson(simpleReplyModel.getContent(), splitChar+"", tagImg+"", simpleReplyModel.getMentionedFriendList(), simpleReplyModel.getAudioPath(), simpleReplyModel.getAudioTime(), simpleReplyModel.getUploadPicList());
                // The returned string goes back to the reply bar as the result of the send.
                return postsService.replyTopic(boardId, topicId, paramsText, "", toReplyId, isQuoteTopic, pageFrom, simpleReplyModel.getLongitude(), simpleReplyModel.getLatitude(), simpleReplyModel.getLocation(), simpleReplyModel.getRequireLocation(),selectVisibleId);
 			}
            
            @Override
            public String uploadAudio(String audioFile) {
                return postsService.uploadAudio(audioFile);
            }

            @Override
            public void fail(String message) {
                // Turns the error code into readable text and adds the send-status string on its
                // own line.
                message = MCForumErrorUtil.convertErrorCode(activity, message) + "\n" + resource.getString("mc_forum_msg_send_status");
                warnMessageByStr(message);
            }
        });

        pullToRefreshExpandableListView.setOnRefreshListener(new PullToRefreshExpandableListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onRefreshs();
            }
        });

        pullToRefreshExpandableListView
                .setOnBottomRefreshListener(new PullToRefreshExpandableListView.OnBottomRefreshListener() {
                    @Override
                    public void onRefresh() {
                        onLoadMore();
                    }
                });
        
        pullToRefreshExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
			
				// Returning true marks the click as handled, so the list does not collapse or
				// expand the group and the groups stay as expandAllView left them.
				return true;
			}
		});

        // Runs after all the listeners are registered, so a refresh that reports through the
        // listener reaches onRefreshs.
        pullToRefreshExpandableListView.onRefresh();
    }

    public void onRefreshs() {
        // Only one refresh runs at a time: any unfinished earlier task is cancelled first so its
        // late result cannot overwrite the newer one, and a load-more is cancelled so its page
        // does not join it. onLoadMore follows the same rule for its task.
        if (refreshTask != null && refreshTask.getStatus() != AsyncTask.Status.FINISHED) {
            refreshTask.cancel(true);
        }
        if (moreTask != null) {
            moreTask.cancel(true);
        }
        refreshTask = new RefreshTask();
        refreshTask.execute();
    }

    public void onLoadMore() {
        if (moreTask != null && moreTask.getStatus() != AsyncTask.Status.FINISHED) {
            moreTask.cancel(true);
        }
        // A new task is created each time, because an AsyncTask instance can be executed only
        // once.
        moreTask = new MoreTask();
        moreTask.execute();
    }

    private List<PostsModel> loadData() {
        List<PostsModel> postsList;
        // Runs on the background thread; case 1 and any unknown value use getPosts, case 2 uses
        // getPostsByDesc, and case 3 uses getUserPosts limited to topicUserId, all with
        // currentPage and pageSize.
        switch (showState) {
            case 1:
                postsList = postsService.getPosts(boardId, topicId, currentPage, pageSize);
                break;
            case 2:
                postsList = postsService.getPostsByDesc(boardId, topicId, currentPage, pageSize);
                break;
            case 3:
                postsList = postsService.getUserPosts(boardId, topicId, topicUserId, currentPage, pageSize);
                break;
            default:
                postsList = postsService.getPosts(boardId, topicId, currentPage, pageSize);
                break;
        }
        return postsList;
    }

    private class RefreshTask extends AsyncTask<Void, Void, List<PostsModel>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before doInBackground runs, so a refresh always asks for page
            // 1.
            currentPage = 1;
        }

        @Override
        protected List<PostsModel> doInBackground(Void... params) {
            return loadData();
        }

        @Override
        protected void onPostExecute(List<PostsModel> result) {
            super.onPostExecute(result);
            pullToRefreshExpandableListView.onRefreshComplete();
            // A null or empty result ends with the no-data message; otherwise the first post's
            // error code decides between showing an error and loading the posts.
            if (result != null && result.size() > 0) {
                if (result.isEmpty()) {
                    pullToRefreshExpandableListView.onBottomRefreshComplete(3, getString(resource.getStringId("mc_forum_warn_no_such_data")));
                } else if (!StringUtil.isEmpty(result.get(0).getErrorCode())) {
                    warnMessageByStr(MCForumErrorUtil.convertErrorCode(activity, result.get(0).getErrorCode()));
                    pullToRefreshExpandableListView.onBottomRefreshComplete(3);
                } else {
                    // Cleared and refilled in place rather than replaced, because this is the list
                    // instance the adapter is showing.
                    postsList.clear();

                    postsList.addAll(result);
                    MCLogUtil.e(TAG, "postsList=" + postsList.size() + " total=" + result.get(0).getTotalNum());
                    // Rebuilt from the new posts so the author list matches what is shown.
                    postsUserList = getPostsUserList(postsList);
                    adapter.notifyDataSetChanged();
                    // Example: a totalNum of 45 with 20 posts returned passes 0 to the bottom bar,
                    // a totalNum of 20 passes 3, and a negative total leaves the bottom bar
                    // unchanged.
                    if(result.get(0).getTotalNum()>=0){
                        if (result.get(0).getTotalNum() > result.size()) {
                            pullToRefreshExpandableListView.onBottomRefreshComplete(0);
                        } else {
                            pullToRefreshExpandableListView.onBottomRefreshComplete(3);
                        }
                    }
                }
                expandAllView();
            } else {
                pullToRefreshExpandableListView.onBottomRefreshComplete(3, getString(resource.getStringId("mc_forum_warn_no_such_data")));
            }
        }
    }

    private class MoreTask extends AsyncTask<Void, Void, List<PostsModel>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Advanced before the fetch so loadData requests the next page; the first load-more
            // after a refresh asks for page 2.
            currentPage++;
        }

        @Override
        protected List<PostsModel> doInBackground(Void... params) {
            return loadData();
        }

        @Override
        protected void onPostExecute(List<PostsModel> result) {
            super.onPostExecute(result);
            pullToRefreshExpandableListView.onRefreshComplete();
            if (result != null && result.size() > 0) {
                if (result.isEmpty()) {
                    pullToRefreshExpandableListView.onBottomRefreshComplete(3, getString(resource.getStringId("mc_forum_warn_no_such_data")));
                } else if (!StringUtil.isEmpty(result.get(0).getErrorCode())) {
                    warnMessageByStr(MCForumErrorUtil.convertErrorCode(activity, result.get(0).getErrorCode()));
                    pullToRefreshExpandableListView.onBottomRefreshComplete(3);
                } else {
                    // A new list joins the old and new pages; it is given to the adapter and then
                    // stored as postsList.
                    List<PostsModel> tempList = new ArrayList<PostsModel>();
                    tempList.addAll(postsList);
                    tempList.addAll(result);
                    postsUserList = getPostsUserList(tempList);
                    ((PostsDetail1FragmentAdapter) adapter).setPostsList(tempList);
                    adapter.notifyDataSetChanged();
                    expandAllView();

                    if (result.get(0).getTotalNum() > 0) {
                        // Compared against the combined size: with a totalNum of 45, two pages of
                        // 20 give 40 and pass 0, and a third page of 5 gives 45 and passes 3. A
                        // totalNum of 0 or less skips this update.
                        if (result.get(0).getTotalNum() > tempList.size()) {
                            pullToRefreshExpandableListView.onBottomRefreshComplete(0);
                        } else {
                            pullToRefreshExpandableListView.onBottomRefreshComplete(3);
                        }
                    }
                    // postsList now points at the list just passed to the adapter, so the next
                    // refresh's clear and addAll act on that list.
                    postsList = tempList;
                }
            } else {
                pullToRefreshExpandableListView.onBottomRefreshComplete(3, getString(resource.getStringId("mc_forum_warn_no_such_data")));
            }
        }
    }

    private void expandAllView() {
        // Uses the list's count minus two as the number of groups; with a count of 12, groups 0 to
        // 9 are expanded.
        int groupCount = pullToRefreshExpandableListView.getCount()-2;
        for (int i = 0; i < groupCount; i++) {
            pullToRefreshExpandableListView.expandGroup(i);
        }

    }

    /**
     * Collects the distinct authors of the posts in order of first appearance: the topic's author
     * when a post carries a topic, otherwise the reply's author.
     */
    private List<UserInfoModel> getPostsUserList(List<PostsModel> postsList) {
        List<UserInfoModel> userlist = new ArrayList<UserInfoModel>();
        for(PostsModel postsModel : postsList) {
            UserInfoModel user = new UserInfoModel();
            TopicModel topic = postsModel.getTopic();
            if (topic != null) {
                user.setNickname(topic.getUserNickName());
                user.setUserId(topic.getUserId());
                user.setPlatformId(0);
            } else {
                // A post without a topic is read here as carrying a reply.
                ReplyModel reply = postsModel.getReply();
                user.setNickname(reply.getUserNickName());
                user.setUserId(reply.getReplyUserId());
                user.setPlatformId(0);
            }
            // Only the first entry for each user id is kept, so a later, different nickname for
            // the same id is ignored.
            if(!isContainUser(userlist, user)) {
                userlist.add(user);
            }
        }
        return userlist;
    }

    private boolean isContainUser(List<UserInfoModel> userlist, UserInfoModel user) {
        // Linear scan that compares user ids only, which makes building the author list quadratic
        // in the number of posts.
        for(UserInfoModel userInfo : userlist) {
            if(userInfo.getUserId() == user.getUserId()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void loadDataByNet() {
        // Does nothing until initViews has created the list.
        if (pullToRefreshExpandableListView != null) {
            pullToRefreshExpandableListView.onRefresh();
        }
    }

    public RefreshDelegate getRefreshDelegate() {
        return refreshDelegate;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replying and uploading each need a permission value of 1 at both user-group level (board
        // id -1) and this board's level; the check runs on every resume, so changed permissions
        // take effect on return.
        replyBottomView.setReplyPerm(permService.getPermNum("usergroup", "reply", -1L) == 1 && permService.getPermNum("boards", "reply", boardId) == 1);
        replyBottomView.setUploadPerm(permService.getPermNum("usergroup", "upload", -1L) == 1 && permService.getPermNum("boards", "upload", boardId) == 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling both tasks means AsyncTask skips their onPostExecute, so neither touches the
        // list after destruction.
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
        if (moreTask != null) {
            moreTask.cancel(true);
        }
        if (adapter != null) {
            ((PostsDetail1FragmentAdapter) adapter).destroy();
        }
        AdManager.getInstance().recyclAdByTag(TAG);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // If the reply bar's onKeyDown returns true, the back key goes to the base handling;
            // otherwise false is returned without calling it.
            if(replyBottomView.onKeyDown()) {
                return super.onKeyDown(keyCode, event);
            } else {
                return false;
            }
        } else{
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A reply finished in another screen reloads the posts.
        if (requestCode == PostsDetail1FragmentAdapter.REPLY_REQUEST && resultCode == Activity.RESULT_OK) {
            refreshDelegate.refreshContent();
        }
        // The reply bar also receives every result; if it throws, the stack trace is printed and
        // the base handler is skipped.
        try {
            replyBottomView.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


}
