/*
 * entryIntent turns a tapped list position into an intent. Positions 0 to 6 open
 * TopicListFragmentActivity with tab-type or topic-type extras, and 7 opens the search list.
 * Positions 8 and above go through FragmentHostActivity, passing the fragment name it reads.
 */
package com.brasanix.base.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brasanix.base.topic.list.activity.SearchTopicListFragmentActivity;
import com.brasanix.base.topic.list.activity.TopicListFragmentActivity;
import com.brasanix.forum.android.db.SharedPreferencesDB;
import com.brasanix.forum.android.service.impl.PermServiceImpl;

/**
 * The app's start: a plain list with one entry per screen and list variant (labels from the
 * string-array mc_forum_launcher_entries, in the order of entryIntent). Loads the permissions
 * off the UI thread when it starts.
 */
public class LauncherActivity extends BaseFragmentActivity {

	private ListView listView;

	@Override
	protected void initData() {
		// Runs on a worker thread, so the list appears without waiting for the permission load.
		new AsyncTask<Void, Void, Boolean>() {
			protected Boolean doInBackground(Void... params) {
				return new PermServiceImpl(LauncherActivity.this).loadPerm();
			}
		}.execute();
	}

	@Override
	protected void initViews() {
		setContentView(resource.getLayoutId("mc_forum_launcher_activity"));
		listView = (ListView) findViewById(resource.getViewId("mc_forum_launcher_lv"));
		// The array is found by name in the app's own package. Its order must match the positions
		// entryIntent switches on, or a tap opens the wrong screen.
		String[] entries = getResources().getStringArray(
				getResources().getIdentifier("mc_forum_launcher_entries", "array", getPackageName()));
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
	}

	@Override
	protected void initWidgetActions() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(entryIntent(position));
			}
		});
	}

	private Intent entryIntent(int position) {
		// Read on each tap, so the user id is the one current when the screen opens.
		long userId = SharedPreferencesDB.getInstance(this).getUserId();
		Intent intent = new Intent(this, TopicListFragmentActivity.class);
		switch (position) {
		case 0: // board topics, every board
			intent.putExtra("tabType", 0);
			intent.putExtra("boardId", 0L);
			break;
		case 1: // recent
		case 2: // hot
			intent.putExtra("tabType", position);
			break;
		case 3: // nearby topics
			intent.putExtra("topicType", 1);
			break;
		case 4: // my topics (2), my replies (3), my favourites (4)
		case 5:
		case 6:
			intent.putExtra("topicType", position - 2);
			intent.putExtra("userId", userId);
			break;
		case 7:
			intent = new Intent(this, SearchTopicListFragmentActivity.class);
			break;
		case 8:
			intent = hostIntent("at");
			break;
		case 9:
			intent = hostIntent("comment");
			break;
		default: // nearby users (1), recommended (2), fans (3), friends (4)
			intent = hostIntent("user");
			// Every position above 9 lands here: position 10 gives userType 1 and position 13
			// gives userType 4.
			intent.putExtra("userType", position - 9);
			intent.putExtra("userId", userId);
		}
		return intent;
	}

	/**
	 * FragmentHostActivity reads the "fragment" extra to choose its fragment and passes all extras
	 * on as the fragment's arguments.
	 */
	private Intent hostIntent(String fragment) {
		return new Intent(this, FragmentHostActivity.class).putExtra("fragment", fragment);
	}
}
