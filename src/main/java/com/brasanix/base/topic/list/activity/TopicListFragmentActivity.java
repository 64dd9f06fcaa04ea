/*
 * Puts a topic list fragment inside a screen with back, a title and an ordering bar. initData
 * builds the fragment with the intent extras as its arguments. initViews sets the title, hides the
 * ordering bar for any tab but 0, and adds the fragment. initWidgetActions then wires the buttons,
 * and each one sets the fragment's showState and reloads it.
 */
package com.brasanix.base.topic.list.activity;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brasanix.base.activity.BaseFragmentActivity;
import com.brasanix.base.topic.list.activity.fragment.TopicList1Fragment;
import com.brasanix.forum.android.util.StringUtil;

/**
 * Hosts TopicList1Fragment; the intent extras become its arguments. On the latest tab (tabType 0)
 * four buttons choose the ordering (showState 1 latest, 2 essence, 3 hot, 5 by post time).
 */
public class TopicListFragmentActivity extends BaseFragmentActivity {

	/**
	 * Parallel to ORDER_STATES: the button at index i sets the state at index i. For example,
	 * index 3, the post-time button, sets 5. Both arrays must keep the same length and order.
	 */
	private static final String[] ORDER_BUTTONS = { "mc_forum_order_latest_btn",
			"mc_forum_order_essence_btn", "mc_forum_order_hot_btn", "mc_forum_order_post_time_btn" };
	private static final int[] ORDER_STATES = { 1, 2, 3, 5 };

	private TopicList1Fragment fragment;
	private Button backBtn;

	@Override
	protected void initData() {
		fragment = new TopicList1Fragment();
		fragment.setArguments(getIntent().getExtras());
	}

	@Override
	protected void initViews() {
		setContentView(resource.getLayoutId("mc_forum_topic_list_fragment_activity"));
		backBtn = (Button) findViewById(resource.getViewId("mc_forum_back_btn"));
		TextView title = (TextView) findViewById(resource.getViewId("mc_forum_title_text"));
		String boardName = getIntent().getStringExtra("boardName");
		// An empty or missing boardName falls back to the list title string.
		title.setText(StringUtil.isEmpty(boardName) ? resource.getString("mc_forum_topic_list_title") : boardName);
		// A missing tabType reads as -1, so it also hides the bar.
		if (getIntent().getIntExtra("tabType", -1) != 0) {
			findViewById(resource.getViewId("mc_forum_order_box")).setVisibility(View.GONE);
		}
		getSupportFragmentManager().beginTransaction()
				.add(resource.getViewId("mc_forum_fragment_container"), fragment).commit();
	}

	@Override
	protected void initWidgetActions() {
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Listeners go on all four buttons even when the bar is hidden, so each id must exist in
		// the layout.
		for (int i = 0; i < ORDER_BUTTONS.length; i++) {
			// Copied into a final local so each listener keeps its own state rather than the loop
			// index.
			final int showState = ORDER_STATES[i];
			findViewById(resource.getViewId(ORDER_BUTTONS[i])).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					fragment.setShowState(showState);
					fragment.loadDataByNet();
				}
			});
		}
	}
}
