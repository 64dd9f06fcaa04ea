/*
 * Shows one announcement fetched from the forum service. initData reads the id, initViews binds
 * the layout's text views, and initWidgetActions wires back and starts an AnnounceTask. The task
 * fetches an AnnoModel off the main thread, and onPostExecute turns it into either a warning or
 * the filled text views. Those views are shared between the two halves, so they must be bound
 * before the task's result arrives.
 */
package com.brasanix.base.topic.detail.activity;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brasanix.base.activity.BaseFragmentActivity;
import com.brasanix.base.activity.utils.MCDateUtil;
import com.brasanix.base.activity.utils.MCForumErrorUtil;
import com.brasanix.forum.android.model.AnnoModel;
import com.brasanix.forum.android.service.impl.PostsServiceImpl;
import com.brasanix.forum.android.util.StringUtil;

/**
 * Loads the announcement named by the extra "announceId" and shows its title, author, date and
 * content.
 */
public class AnnounceDetailActivity extends BaseFragmentActivity {

	/**
	 * 0 when the intent carries no announceId extra; it is still sent to the service as is.
	 */
	private long announceId;
	private Button backBtn;
	private TextView titleText;
	private TextView authorText;
	private TextView dateText;
	private TextView contentText;

	@Override
	protected void initData() {
		announceId = getIntent().getLongExtra("announceId", 0);
	}

	@Override
	protected void initViews() {
		setContentView(resource.getLayoutId("mc_forum_announce_detail_activity"));
		backBtn = (Button) findViewById(resource.getViewId("mc_forum_back_btn"));
		titleText = (TextView) findViewById(resource.getViewId("mc_forum_announce_title_text"));
		authorText = (TextView) findViewById(resource.getViewId("mc_forum_announce_author_text"));
		dateText = (TextView) findViewById(resource.getViewId("mc_forum_announce_date_text"));
		contentText = (TextView) findViewById(resource.getViewId("mc_forum_announce_content_text"));
	}

	@Override
	protected void initWidgetActions() {
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		new AnnounceTask().execute();
	}

	private class AnnounceTask extends AsyncTask<Void, Void, AnnoModel> {

		@Override
		protected AnnoModel doInBackground(Void... params) {
			// Runs off the main thread; onPostExecute, on the main thread, reads a null result as
			// a connection failure.
			return new PostsServiceImpl(AnnounceDetailActivity.this).getAnnoDetail(announceId);
		}

		@Override
		protected void onPostExecute(AnnoModel anno) {
			// Three outcomes: null shows the connection warning, a non-empty error code shows its
			// converted message, and only otherwise are the fields filled, so a failed load leaves
			// the views as the layout set them.
			if (anno == null) {
				warnMessageById("mc_forum_connection_fail");
			} else if (!StringUtil.isEmpty(anno.getErrorCode())) {
				warnMessageByStr(MCForumErrorUtil.convertErrorCode(AnnounceDetailActivity.this, anno.getErrorCode()));
			} else {
				titleText.setText(anno.getTitle());
				authorText.setText(anno.getAuthor());
				// The start date is a long value handed to the shared date converter together with
				// the pattern yyyy-MM-dd.
				dateText.setText(MCDateUtil.convertTime(AnnounceDetailActivity.this,
						anno.getAnnoStartDate(), resource, "yyyy-MM-dd"));
				contentText.setText(anno.getAnnoContent());
			}
		}
	}
}
