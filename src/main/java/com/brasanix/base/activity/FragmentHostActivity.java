package com.brasanix.base.activity;

import android.view.KeyEvent;

import com.brasanix.base.activity.fragment.BaseFragment;
import com.brasanix.base.msg.activity.fragment.AtMessage1Fragment;
import com.brasanix.base.msg.activity.fragment.CommentMessage1Fragment;
import com.brasanix.base.person.activity.fragment.User1Fragment;

/**
 * Hosts the fragment named by the extra "fragment": "at" (AtMessage1Fragment), "comment"
 * (CommentMessage1Fragment) or "user" (User1Fragment). The intent extras become its arguments.
 */
public class FragmentHostActivity extends BaseFragmentActivity {

	private BaseFragment fragment;

	@Override
	protected void initData() {
		String name = getIntent().getStringExtra("fragment");
		if ("at".equals(name)) {
			fragment = new AtMessage1Fragment();
		} else if ("comment".equals(name)) {
			fragment = new CommentMessage1Fragment();
		} else {
			fragment = new User1Fragment();
		}
		// All extras, "fragment" included, become the fragment's arguments.
		fragment.setArguments(getIntent().getExtras());
	}

	@Override
	protected void initViews() {
		// initData has already run, so the fragment is set when it is added here.
		setContentView(resource.getLayoutId("mc_forum_fragment_host_activity"));
		getSupportFragmentManager().beginTransaction()
				.add(resource.getViewId("mc_forum_fragment_container"), fragment).commit();
	}

	@Override
	protected void initWidgetActions() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The fragment answers true when the key should go on to the activity.
		if (fragment.onKeyDown(keyCode, event)) {
			return super.onKeyDown(keyCode, event);
		}
		// Returning true consumes the key, so the activity does not act on it.
		return true;
	}
}
