/*
 * Shows forum topics that match a keyword, optionally within one board, in a pull-to-refresh list
 * with a paging footer. initData must run before initViews, because the adapter is built from the
 * intent values, the ad positions and the empty topicList that initData prepares. A pull from the
 * top, the search button or the enter key leads to onRefreshs, whose RefreshAsyncTask fetches page
 * 1 and replaces the list. A pull from the bottom leads to onLoadMore, whose MoreAsyncTask fetches
 * the next page and appends it. Both tasks share currentPage, keywordStr and topicList with the
 * activity; those fields are changed on the main thread and read in doInBackground.
 */
package com.brasanix.base.topic.list.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasanix.ad.android.ui.widget.manager.AdManager;
import com.brasanix.base.activity.BaseFragmentActivity;
import com.brasanix.base.activity.utils.MCForumErrorUtil;
import com.brasanix.base.activity.utils.MCForumSearchUtil;
import com.brasanix.base.activity.widget.pulltorefresh.PullToRefreshListView;
import com.brasanix.base.topic.list.activity.fragment.adapter.TopicList1FragmentAdapter;
import com.brasanix.forum.android.model.TopicModel;
import com.brasanix.forum.android.service.PostsService;
import com.brasanix.forum.android.service.impl.PostsServiceImpl;
import com.brasanix.forum.android.service.impl.UserServiceImpl;
import com.brasanix.forum.android.util.MCLogUtil;
import com.brasanix.forum.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchTopicListFragmentActivity extends BaseFragmentActivity {

    /**
     * Passed to the adapter and used with AdManager to recycle the ads this screen created, after
     * each list update and in onDestroy.
     */
    private final String TAG = "SearchTopicListFragmentActivity";

    /**
     * Sent with every search request; initData fills it from the logged-in user.
     */
    private long currentUserId = 0;

    // Data
    private long boardId;

    /**
     * The list the adapter currently shows; it is replaced as a whole, never appended to in place.
     */
    private List<TopicModel> topicList;

    private int tabType;

    private int topicType;

    private String boardName;

    private String keywordStr;

    /**
     * Results requested per page; the adapter also receives it.
     */
    private int pageSize = 20;

    /**
     * One-based page of the last request: a refresh resets it to 1, and a load-more raises it
     * before fetching and lowers it again on an error or a null result.
     */
    private int currentPage = 1;

    /**
     * Both task references are kept so that a newer request or onDestroy can cancel them.
     */
    private RefreshAsyncTask refreshAsyncTask;

    private MoreAsyncTask moreAsyncTask;

    // Views
    private Button backBtn;

    private TextView title;

    private RelativeLayout searchLayout;

    private Button searchBtn;

    private EditText searchEdit;

    private PullToRefreshListView pullToRefreshListView;

    private TopicList1FragmentAdapter adapter;

    private LayoutInflater inflater;

    /**
     * Zero means not read yet; initData then parses the value from string resources.
     */
    private int adTopPosition = 0;

    private int adBottomPosition = 0;

    // Service

    private PostsService postsService;

    @Override
    protected void initData() {
        inflater = LayoutInflater.from(this);
        topicList = new ArrayList<TopicModel>();
        postsService = new PostsServiceImpl(this);
        currentUserId = new UserServiceImpl(this).getLoginUserId();
        Intent intent = getIntent();
        if (intent != null) {
            // A missing boardId gives 0, which initViews treats as a search across all boards when
            // choosing the hint.
            boardId = intent.getLongExtra("boardId", 0);
            boardName = intent.getStringExtra("boardName");
            keywordStr = intent.getStringExtra("keyword");
            tabType = intent.getIntExtra("tabType", -1);
            topicType = intent.getIntExtra("topicType", -1);
        }

        if (adTopPosition == 0) {
            // new Integer(String) parses the resource text, so a value that is not a whole number
            // throws NumberFormatException here.
            adTopPosition = new Integer(resource.getString("mc_forum_search_topic_position"));
        }
        if (adBottomPosition == 0) {
            adBottomPosition = new Integer(resource.getString("mc_forum_search_topic_position_bottom"));
        }
    }

    @Override
    protected void initViews() {
        setContentView(resource.getLayoutId("mc_forum_search_topic_list_fragment_activity"));
        backBtn = (Button) findViewById(resource.getViewId("mc_forum_back_btn"));
        title = (TextView) findViewById(resource.getViewId("mc_forum_keyword_title"));
        searchLayout = (RelativeLayout) findViewById(resource.getViewId("mc_forum_search_layout"));
        searchBtn = (Button) findViewById(resource.getViewId("mc_forum_search_btn"));
        searchEdit = (EditText) findViewById(resource.getViewId("mc_forum_search_edit"));

        pullToRefreshListView = (PullToRefreshListView) findViewById(resource.getViewId("mc_forum_lv"));

        // Style 1 and every other style set the same background and build the same adapter; only
        // style 1 also logs.
        switch (sharedPreferencesDB.getForumStyle()) {
            case 1:
                MCLogUtil.e(TAG, "SearchTopicListFragmentActivity");
                searchLayout.setBackgroundResource(resource.getDrawableId("mc_forum_bg3"));
                // The adapter starts with the empty topicList from initData; later results reach
                // it through setTopicList.
                adapter = new TopicList1FragmentAdapter(this, boardName, topicList, mHandler, inflater, pageSize, asyncTaskLoaderImage, tabType, topicType, adTopPosition, adBottomPosition, TAG);
                break;
            default:
                searchLayout.setBackgroundResource(resource.getDrawableId("mc_forum_bg3"));
                adapter = new TopicList1FragmentAdapter(this, boardName, topicList, mHandler, inflater, pageSize, asyncTaskLoaderImage, tabType, topicType, adTopPosition, adBottomPosition, TAG);
                break;
        }
        pullToRefreshListView.setAdapter(adapter);
        if (!StringUtil.isEmpty(boardName)) {
            title.setText(boardName);
        } else {
            title.setText(resource.getString("mc_forum_search_title"));
        }
        if (boardId > 0) {
            searchEdit.setHint(resource.getString("mc_forum_search_division_board"));
        } else {
            searchEdit.setHint(resource.getString("mc_forum_search_keywords"));
        }
        // Prefills the search field with the keyword from the intent, and the next step moves the
        // caret after it.
        searchEdit.setText(keywordStr);
        //游标的一些设置
        Editable editable = searchEdit.getText();
        Selection.setSelection(editable, editable.length());
    }

    @Override
    protected void initWidgetActions() {

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SearchTopicListFragmentActivity.this.finish();
            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before searching so that it does not cover the results.
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

                searchClick();
            }
        });

        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //点击游标回到末尾
                Editable editable = searchEdit.getText();
                Selection.setSelection(editable, editable.length());
            }
        });
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Removing focusability clears focus from the field before the search runs;
                // focusability is restored for every key, and returning false passes the event on
                // to normal handling.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    searchEdit.setFocusable(false);
                    searchEdit.setFocusableInTouchMode(true);
                    hideSoftKeyboard();
                    searchClick();
                }
                searchEdit.setFocusable(true);
                return false;
            }
        });

        pullToRefreshListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            public void onRefresh() {
                onRefreshs();
            }
        });
        pullToRefreshListView.setOnBottomRefreshListener(new PullToRefreshListView.OnBottomRefreshListener() {

            public void onRefresh() {
                onLoadMore();
            }
        });
        // Starts the first load when the screen opens, using the keyword from the intent.
        pullToRefreshListView.onRefresh();

    }

    /**
     * An empty field only shows a warning and leaves the current results. Otherwise the shown list
     * is cleared right away, so old results do not remain during the new request.
     */
    public void searchClick() {
        String searchEditStr = searchEdit.getText().toString();
        if (StringUtil.isEmpty(searchEditStr)) {
            warnMessageByStr(resource.getString("mc_forum_no_keywords"));
        } else {
            topicList = new ArrayList<TopicModel>();
            adapter.setTopicList(topicList);
            adapter.notifyDataSetInvalidated();
            adapter.notifyDataSetChanged();
            // Must be set before the refresh is triggered, because the background task reads
            // keywordStr when it runs.
            keywordStr = searchEditStr;
            pullToRefreshListView.onRefreshWithOutListener();
            pullToRefreshListView.onRefresh();
        }
    }

    public void onRefreshs() {
        // Any earlier refresh or load-more is cancelled first, so an older result cannot
        // overwrite or join a newer search.
        if (refreshAsyncTask != null) {
            refreshAsyncTask.cancel(true);
        }
        if (moreAsyncTask != null) {
            moreAsyncTask.cancel(true);
        }
        refreshAsyncTask = new RefreshAsyncTask();
        refreshAsyncTask.execute();
    }

    /**
     * Only an earlier load-more is cancelled; a running refresh is left alone.
     */
    public void onLoadMore() {
        if (moreAsyncTask != null) {
            moreAsyncTask.cancel(true);
        }
        moreAsyncTask = new MoreAsyncTask();
        moreAsyncTask.execute();
    }

    /**
     * Appends the next page. For example, with 20 of 45 results shown, currentPage goes to 2; 20
     * more give 40 < 45, so the footer gets 0. Page 3 then brings 5, making 45, which is not > 45,
     * so the footer gets 3.
     */
    private class MoreAsyncTask extends AsyncTask<Object, Void, List<TopicModel>> {

        @Override
        protected void onPreExecute() {
            // Raised on the main thread before doInBackground reads it, so the request asks for
            // the new page.
            currentPage++;
        }

        @Override
        protected List<TopicModel> doInBackground(Object... params) {
            return postsService.searchTopicList(currentUserId, boardId, keywordStr, currentPage, pageSize);
        }

        @Override
        protected void onPostExecute(List<TopicModel> topicModelList) {
            if (topicModelList != null) {
                if (topicModelList.isEmpty()) {
                    pullToRefreshListView.onBottomRefreshComplete(3);
                } else if (!StringUtil.isEmpty(topicModelList.get(0).getErrorCode())) {
                    currentPage--;
                    warnMessageByStr(MCForumErrorUtil.convertErrorCode(SearchTopicListFragmentActivity.this,
                            topicModelList.get(0).getErrorCode()));
                    pullToRefreshListView
                            .onBottomRefreshComplete(3);
                } else {
                    // A new list is built from the old and new topics, so the adapter's current
                    // list is not changed before setTopicList.
                    List<TopicModel> tempList = new ArrayList<TopicModel>();
                    tempList.addAll(topicList);
                    tempList.addAll(topicModelList);
                    adapter.setTopicList(tempList);
                    AdManager.getInstance().recyclAdByTag(TAG);
                    adapter.notifyDataSetInvalidated();
                    adapter.notifyDataSetChanged();
                    // totalNum comes from the first returned topic and is compared with everything
                    // loaded so far: 0 is passed when more remain, otherwise 3.
                    if (topicModelList.get(0).getTotalNum() > tempList.size()) {
                        pullToRefreshListView
                                .onBottomRefreshComplete(0);
                    } else {
                        pullToRefreshListView
                                .onBottomRefreshComplete(3);
                    }
                    topicList = tempList;
                }
            } else {
                // A null result also rolls the page back, and the footer offers the failed page again.
                currentPage--;
                pullToRefreshListView.onBottomRefreshComplete(5);
            }
        }
    }

    /**
     * Starts over at page 1 and replaces the whole list with the result.
     */
    private class RefreshAsyncTask extends AsyncTask<Object, Void, List<TopicModel>> {

        @Override
        protected void onPreExecute() {
            currentPage = 1;
            // Scrolls back to the top so that the new first page is seen from its start.
            pullToRefreshListView.setSelection(0);
        }

        @Override
        protected List<TopicModel> doInBackground(Object... params) {
            return postsService.searchTopicList(currentUserId, boardId, keywordStr, currentPage, pageSize);
        }

        @Override
        protected void onPostExecute(List<TopicModel> topicModelList) {
            // The top refresh indicator is ended for every outcome, including errors and null.
            pullToRefreshListView.onRefreshComplete();
            if (topicModelList != null) {
                // With no results the adapter is not updated; after searchClick it already shows
                // an empty list.
                if (topicModelList.isEmpty()) {
                    //没有搜索结果
                    MCForumSearchUtil.monitorSearchAction();
                    pullToRefreshListView
                            .onBottomRefreshComplete(3);
                } else if (!StringUtil.isEmpty(topicModelList.get(0).getErrorCode())) {
                    //搜索错误
                    warnMessageByStr(MCForumErrorUtil.convertErrorCode(SearchTopicListFragmentActivity.this,
                            topicModelList.get(0).getErrorCode()));
                    pullToRefreshListView
                            .onBottomRefreshComplete(3);
                } else {
                    //搜索成功
                    MCForumSearchUtil.monitorSearchAction();
                    adapter.setTopicList(topicModelList);
                    AdManager.getInstance().recyclAdByTag(TAG);
                    adapter.notifyDataSetInvalidated();
                    adapter.notifyDataSetChanged();
                    // Only this first page is compared with totalNum. For example, 20 returned of
                    // 45 gives 0 and enables loading more, while 12 of 12 gives 3.
                    if (topicModelList.get(0).getTotalNum() > topicModelList.size()) {
                        pullToRefreshListView
                                .onBottomRefreshComplete(0);
                    } else {
                        pullToRefreshListView
                                .onBottomRefreshComplete(3);
                    }
                    topicList = topicModelList;
                }
            } else {
                //为null
                pullToRefreshListView.onBottomRefreshComplete(3);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //停止异步操作
        if (refreshAsyncTask != null) {
            refreshAsyncTask.cancel(true);
        }
        if (moreAsyncTask != null) {
            moreAsyncTask.cancel(true);
        }
        AdManager.getInstance().recyclAdByTag(TAG);
    }

}
