/*
 * Puts a topic's posts fragment inside a screen with a back button, a board-name title and an
 * order selector. initData builds the fragment with the intent extras as its arguments, and
 * initViews adds it to the posts box, so initData has to run first. From then on the activity
 * drives the fragment: a radio change sets its showState and reloads it, key presses are offered
 * to it first, and activity results are passed on to it.
 */
package com.brasanix.base.topic.detail.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brasanix.base.activity.BaseFragmentActivity;
import com.brasanix.base.topic.detail.activity.fragment.PostsDetail1Fragment;
import com.brasanix.forum.android.util.StringUtil;

/**
 * Hosts PostsDetail1Fragment: a title bar with back, a choice of order (1 in order, 2 newest
 * first, 3 the topic author's only), then the posts.
 */
public class PostsDetailFragmentActivity extends BaseFragmentActivity {

	private PostsDetail1Fragment fragment;
	private Button backBtn;
	private TextView titleText;
	private RadioGroup orderGroup;

	@Override
	protected void initData() {
		fragment = new PostsDetail1Fragment();
		fragment.setArguments(getIntent().getExtras());
	}

	@Override
	protected void initViews() {
		setContentView(resource.getLayoutId("mc_forum_posts_detail_fragment_activity"));
		backBtn = (Button) findViewById(resource.getViewId("mc_forum_back_btn"));
		titleText = (TextView) findViewById(resource.getViewId("mc_forum_title_text"));
		orderGroup = (RadioGroup) findViewById(resource.getViewId("mc_forum_posts_order_group"));
		String boardName = getIntent().getStringExtra("boardName");
		// An empty or missing boardName falls back to the topic label string.
		titleText.setText(StringUtil.isEmpty(boardName) ? resource.getString("mc_forum_posts_topic_label") : boardName);
		getSupportFragmentManager().beginTransaction()
				.add(resource.getViewId("mc_forum_posts_box"), fragment).commit();
	}

	@Override
	protected void initWidgetActions() {
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		orderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The ids come from a resource lookup at run time, so they are compared with if
				// rather than switch. Any button other than the two named ones, including the
				// plain order one, maps to 1.
				if (checkedId == resource.getViewId("mc_forum_posts_order_desc")) {
					fragment.setShowState(2);
				} else if (checkedId == resource.getViewId("mc_forum_posts_order_author")) {
					fragment.setShowState(3);
				} else {
					fragment.setShowState(1);
				}
				// Every checked change starts a reload with the new state, including a change back
				// to 1.
				fragment.loadDataByNet();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A true from the fragment lets the key through to the normal handling, such as back
		// finishing the screen. A false means the fragment used the key, and returning true here
		// stops the default.
		if (fragment.onKeyDown(keyCode, event)) {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results such as REPLY_REQUEST, from the editor the posts adapter opens with
		// startActivityForResult, arrive at the activity when the adapter's context is this
		// activity. They are forwarded so the fragment can act on them.
		super.onActivityResult(requestCode, resultCode, data);
		fragment.onActivityResult(requestCode, resultCode, data);
	}
}
