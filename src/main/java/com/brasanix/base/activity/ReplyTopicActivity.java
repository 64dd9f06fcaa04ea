/*
 * initData reads the target topic, reply and quote flags from the intent and builds draftKey from
 * the topic and reply ids. initViews restores any draft under that key and records the opening
 * text. The record button runs MCAudioRecorder, uploads the finished clip and stores its path and
 * seconds through showAudio. publicTopic and exitSaveEvent both read those fields together with
 * uploadPicList. A successful send or an exit without saving deletes the draft entry.
 */
package com.brasanix.base.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.brasanix.base.activity.helper.MCAudioRecorder;
import com.brasanix.base.activity.utils.MCFaceUtil;
import com.brasanix.base.activity.utils.MCForumErrorUtil;
import com.brasanix.base.activity.utils.MCStringBundleUtil;
import com.brasanix.forum.android.model.UploadPicModel;
import com.brasanix.forum.android.model.UserInfoModel;
import com.brasanix.forum.android.util.ImageUtil;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply editor. Replies to the topic, or quotes the reply toReplyId; the users of
 * postsUserList whose "@nickname" the text holds are mentioned. Leaving with changes can keep the
 * text, pictures and voice clip as a draft for the same topic and reply, restored on the next open.
 */
public class ReplyTopicActivity extends BasePublishTopicActivity {

	/**
	 * One preferences file holds all reply drafts, one string entry per draftKey.
	 */
	private static final String DRAFT_PREFS = "mc_forum_reply_draft";

	private long topicId;
	private long toReplyId;
	private boolean isQuoteTopic;
	private long pageFrom;
	private List<UserInfoModel> postsUserList;
	private List<UploadPicModel> uploadPicList;

	private MCAudioRecorder audioRecorder;
	private boolean recording = false;
	private String audioPath;
	private int audioTime;
	private Button recordBtn;
	private TextView audioTimeText;

	private SharedPreferences draftPreferences;
	private String draftKey;
	private String openContent;

	@SuppressWarnings("unchecked")
	@Override
	protected void initData() {
		super.initData();
		Intent intent = getIntent();
		boardId = intent.getLongExtra("boardId", 0);
		topicId = intent.getLongExtra("topicId", 0);
		// -1 when no reply is named. The value also goes into draftKey, so a plain topic reply and
		// each quoted reply keep separate drafts.
		toReplyId = intent.getLongExtra("toReplyId", -1);
		isQuoteTopic = intent.getBooleanExtra("isQuoteTopic", false);
		pageFrom = intent.getLongExtra("pageFrom", 0);
		postsUserList = (List<UserInfoModel>) intent.getSerializableExtra("postsUserList");
		uploadPicList = new ArrayList<UploadPicModel>();
		audioRecorder = new MCAudioRecorder(this);
		draftPreferences = getSharedPreferences(DRAFT_PREFS, MODE_PRIVATE);
		// For example, topic 42 with no reply named gives the key "42_-1".
		draftKey = topicId + "_" + toReplyId;
	}

	@Override
	protected void initViews() {
		setContentView(resource.getLayoutId("mc_forum_reply_topic_activity"));
		super.initViews();
		recordBtn = (Button) findViewById(resource.getViewId("mc_forum_audio_record_btn"));
		audioTimeText = (TextView) findViewById(resource.getViewId("mc_forum_audio_time_text"));

		try {
			// A draft is the text, the voice clip (or null) and its seconds, then each picture's
			// upload path and local copy; a picture is drawn again over its marker in the text.
			JSONArray draft = new JSONArray(draftPreferences.getString(draftKey, "[]"));
			// With no draft the stored "[]" has no element 0, so getString throws JSONException
			// and the rest of the restore is skipped.
			MCFaceUtil.setStrToFace(contentEdit, draft.getString(0), this);
			contentEdit.setSelection(contentEdit.length());
			if (!draft.isNull(1)) {
				showAudio(draft.getString(1), draft.getInt(2));
			}
			// Pictures follow from index 3 in pairs: indexes 3 and 4 hold the first picture's
			// upload path and local copy, and 5 and 6 hold the second's.
			for (int i = 3; i < draft.length(); i += 2) {
				UploadPicModel pic = new UploadPicModel();
				pic.setUploadPath(draft.getString(i));
				pic.setChangePath(draft.getString(i + 1));
				String marker = splitChar + "" + tagImg + pic.getUploadPath() + splitChar;
				int start = contentEdit.getText().toString().indexOf(marker);
				// A picture whose marker is no longer in the restored text is left out of
				// uploadPicList.
				if (start >= 0) {
					uploadPicList.add(pic);
					contentEdit.getText().setSpan(new ImageSpan(this, ImageUtil.getBitmapFromMedia(this, pic.getChangePath()),
							ImageSpan.ALIGN_BASELINE), start, start + marker.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		} catch (JSONException e) {
			// no draft kept for this topic and reply
		}
		// Taken after the restore, so a reopened draft counts as unchanged text until it is
		// edited.
		openContent = contentEdit.getText().toString();
	}

	@Override
	protected void initWidgetActions() {
		super.initWidgetActions();
		takeVoice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeKeyboardState(AUDIO_STATE_SHOW);
			}
		});

		recordBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!recording) {
					// recording stays false when start fails, so the next tap tries to start
					// again.
					recording = audioRecorder.start();
					if (recording) {
						recordBtn.setText(resource.getString("mc_forum_audio_record_stop"));
					} else {
						warnMessageById("mc_forum_audio_fail");
					}
				} else {
					recording = false;
					recordBtn.setText(resource.getString("mc_forum_audio_record_start"));
					// The clip is uploaded only when the recorder produced a file.
					String audioFile = audioRecorder.stop();
					if (audioFile != null) {
						new UploadAudioTask().execute(audioFile);
					}
				}
			}
		});
	}

	@Override
	protected void updateUIAfterUpload(UploadPicModel model) {
		uploadPicList.add(model);
		super.updateUIAfterUpload(model);
	}

	/**
	 * Sends the reply off the UI thread once the location lookup is over; publishIng stays set
	 * until the answer comes.
	 */
	@Override
	protected boolean publicTopic() {
		if (!locationComplete) {
			warnMessageById("mc_forum_publish_wait_location");
			return false;
		}
		publishIng = true;
		final String content = contentEdit.getText().toString();
		final List<UserInfoModel> mentionedFriends = new ArrayList<UserInfoModel>();
		// A user counts as mentioned when "@" plus the nickname appears anywhere in the text. For
		// example, "@ann" is also found inside "@anna".
		for (int i = 0; i < postsUserList.size(); i++) {
			if (content.contains("@" + postsUserList.get(i).getNickname())) {
				mentionedFriends.add(postsUserList.get(i));
			}
		}
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String contentJson = postsService.createPublishTopicJson(content, splitChar + "",
						tagImg + "", mentionedFriends, audioPath, audioTime, uploadPicList);
				return postsService.replyTopic(boardId, topicId, contentJson, "", toReplyId,
						isQuoteTopic, pageFrom, longitude, latitude, locationStr, requireLocation,
						selectVisibleId);
			}

			@Override
			protected void onPostExecute(String errorCode) {
				publishIng = false;
				if (errorCode == null) {
					warnMessageById("mc_forum_reply_succ");
					// The draft is cleared only on success; on an error the editor stays open with
					// its text.
					draftPreferences.edit().remove(draftKey).commit();
					setResult(RESULT_OK);
					finish();
				} else {
					warnMessageByStr(MCForumErrorUtil.convertErrorCode(ReplyTopicActivity.this, errorCode));
				}
			}
		}.execute();
		return true;
	}

	@Override
	protected boolean exitCheckChanged() {
		// Any voice clip counts as a change, including one restored from a draft.
		return !contentEdit.getText().toString().equals(openContent) || audioPath != null;
	}

	@Override
	protected void exitSaveEvent() {
		// Written in the same order initViews reads it back: text, audio path, audio seconds, then
		// the upload path and local copy of each picture.
		JSONArray draft = new JSONArray().put(contentEdit.getText().toString()).put(audioPath).put(audioTime);
		for (UploadPicModel pic : uploadPicList) {
			draft.put(pic.getUploadPath()).put(pic.getChangePath());
		}
		draftPreferences.edit().putString(draftKey, draft.toString()).commit();
		finish();
	}

	@Override
	protected void exitNoSaveEvent() {
		// Leaving without saving also deletes any draft kept from an earlier visit.
		draftPreferences.edit().remove(draftKey).commit();
		finish();
	}

	private class UploadAudioTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return postsService.uploadAudio(params[0]);
		}

		@Override
		protected void onPostExecute(String path) {
			if (path == null) {
				warnMessageById("mc_forum_audio_fail");
			} else {
				// The length is the seconds measured by the recorder's last stop, not read from
				// the uploaded file.
				showAudio(path, audioRecorder.getTime());
			}
		}
	}

	/**
	 * Sets the two fields that publishing and the draft read, and shows the length in seconds.
	 */
	private void showAudio(String path, int time) {
		audioPath = path;
		audioTime = time;
		audioTimeText.setText(MCStringBundleUtil.resolveString(
				resource.getStringId("mc_forum_audio_time"), audioTime + "", this));
	}
}
