package com.brasanix.base.activity.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brasanix.base.activity.helper.MCAudioRecorder;
import com.brasanix.base.activity.utils.MCStringBundleUtil;
import com.brasanix.base.topic.detail.activity.fragment.BasePostsDetailFragment;
import com.brasanix.forum.android.model.UploadPicModel;
import com.brasanix.forum.android.model.UserInfoModel;
import com.brasanix.forum.android.service.impl.PostsServiceImpl;
import com.brasanix.forum.android.util.MCResource;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply bar under a topic's posts: a text box and send button, a picture button (only when
 * uploading is allowed) and a voice button that opens a record panel. Sending runs through the
 * BottomListener off the UI thread.
 */
public class MCReplyBottomView extends LinearLayout {

	private final int PICK_PICTURE = 301;
	// The picture marker in the content: splitChar + tagImg + path + splitChar, the chars that
	// PostsDetail1Fragment hands to createPublishTopicJson.
	private final char splitChar = (char) 223;
	private final char tagImg = (char) 225;

	private MCResource resource;
	private EditText contentEdit;
	private Button picBtn, voiceBtn, sendBtn, recordBtn;
	private TextView attachText;
	private LinearLayout voiceBox;
	private BottomListener bottomListener;
	private MCAudioRecorder audioRecorder;
	private boolean recording = false;
	private boolean replyPerm = true;
	private boolean uploadPerm = false;
	private int outerBtnDisplay = 2;
	private String audioPath;
	private int audioTime;
	private List<UploadPicModel> uploadPicList = new ArrayList<UploadPicModel>();

	public MCReplyBottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		resource = MCResource.getInstance(context);
		audioRecorder = new MCAudioRecorder(context);
		LayoutInflater.from(context).inflate(resource.getLayoutId("mc_forum_reply_bottom_bar"), this, true);
		contentEdit = (EditText) findViewById(resource.getViewId("mc_forum_reply_edit"));
		picBtn = (Button) findViewById(resource.getViewId("mc_forum_reply_pic_btn"));
		voiceBtn = (Button) findViewById(resource.getViewId("mc_forum_reply_voice_btn"));
		sendBtn = (Button) findViewById(resource.getViewId("mc_forum_reply_send_btn"));
		recordBtn = (Button) findViewById(resource.getViewId("mc_forum_reply_record_btn"));
		attachText = (TextView) findViewById(resource.getViewId("mc_forum_reply_attach_text"));
		voiceBox = (LinearLayout) findViewById(resource.getViewId("mc_forum_reply_voice_box"));
		updateOuterBtns();
		initActions();
	}

	private void initActions() {
		picBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				((Activity) getContext()).startActivityForResult(intent, PICK_PICTURE);
			}
		});
		voiceBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				voiceBox.setVisibility(voiceBox.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		recordBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!recording) {
					if (audioRecorder.start()) {
						recording = true;
						recordBtn.setText(resource.getString("mc_forum_reply_record_stop"));
					} else {
						warn("mc_forum_reply_record_fail");
					}
				} else {
					String file = stopRecord();
					if (file == null) {
						warn("mc_forum_reply_record_fail");
					} else {
						new UploadAudioTask(audioRecorder.getTime()).execute(file);
					}
				}
			}
		});
		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!replyPerm) {
					warn("mc_forum_permission_cannot_reply_topic");
					return;
				}
				sendBtn.setEnabled(false);
				new SendTask().execute(createReplyModel());
			}
		});
	}

	private String stopRecord() {
		recording = false;
		recordBtn.setText(resource.getString("mc_forum_reply_record"));
		return audioRecorder.stop();
	}

	public void setBottomListener(BottomListener bottomListener) {
		this.bottomListener = bottomListener;
	}

	/**
	 * How many of the buttons beside the text box show: 0 none, 1 voice, 2 voice and picture
	 * (the picture button still only when uploading is allowed).
	 */
	public void setOuterBtnDisplay(int outerBtnDisplay) {
		this.outerBtnDisplay = outerBtnDisplay;
		updateOuterBtns();
	}

	public void setReplyPerm(boolean replyPerm) {
		this.replyPerm = replyPerm;
	}

	public void setUploadPerm(boolean uploadPerm) {
		this.uploadPerm = uploadPerm;
		updateOuterBtns();
	}

	private void updateOuterBtns() {
		voiceBtn.setVisibility(outerBtnDisplay >= 1 ? View.VISIBLE : View.GONE);
		picBtn.setVisibility(outerBtnDisplay >= 2 && uploadPerm ? View.VISIBLE : View.GONE);
	}

	/**
	 * Back: closes the voice panel when open (false: consumed), else true.
	 */
	public boolean onKeyDown() {
		if (voiceBox.getVisibility() == View.VISIBLE) {
			if (recording) {
				stopRecord();
			}
			voiceBox.setVisibility(View.GONE);
			return false;
		}
		return true;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_PICTURE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			new UploadImageTask().execute(getPicPath(data.getData()));
		}
	}

	private String getPicPath(Uri uri) {
		Cursor cursor = getContext().getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			return uri.getPath();
		}
		cursor.moveToFirst();
		String path = cursor.getString(0);
		cursor.close();
		return path;
	}

	private SimpleReplyModel createReplyModel() {
		SimpleReplyModel model = new SimpleReplyModel();
		String text = contentEdit.getText().toString();
		model.content = text;
		for (UploadPicModel pic : uploadPicList) {
			model.content += splitChar + "" + tagImg + pic.getUploadPath() + splitChar;
		}
		model.mentionedFriendList = new ArrayList<UserInfoModel>();
		for (UserInfoModel user : getPostsUserList()) {
			if (text.contains("@" + user.getNickname())) {
				model.mentionedFriendList.add(user);
			}
		}
		model.audioPath = audioPath;
		model.audioTime = audioTime;
		model.uploadPicList = new ArrayList<UploadPicModel>(uploadPicList);
		return model;
	}

	/**
	 * The authors of the hosting posts fragment: the fragment added to a container this bar sits
	 * in; none when there is no such fragment.
	 */
	private List<UserInfoModel> getPostsUserList() {
		if (getContext() instanceof FragmentActivity) {
			ViewParent parent = getParent();
			while (parent instanceof View) {
				Fragment fragment = ((FragmentActivity) getContext()).getSupportFragmentManager()
						.findFragmentById(((View) parent).getId());
				if (fragment instanceof BasePostsDetailFragment) {
					return ((BasePostsDetailFragment) fragment).getPostsUserList();
				}
				parent = parent.getParent();
			}
		}
		return new ArrayList<UserInfoModel>();
	}

	private void clear() {
		contentEdit.setText("");
		uploadPicList.clear();
		audioPath = null;
		audioTime = 0;
		voiceBox.setVisibility(View.GONE);
		updateAttachText();
	}

	private void updateAttachText() {
		String text = "";
		if (!uploadPicList.isEmpty()) {
			text = MCStringBundleUtil.resolveString(resource.getStringId("mc_forum_reply_attach_pic"),
					uploadPicList.size() + "", getContext()) + "  ";
		}
		if (audioPath != null) {
			text += MCStringBundleUtil.resolveString(resource.getStringId("mc_forum_reply_attach_voice"),
					audioTime + "", getContext());
		}
		attachText.setText(text);
		attachText.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
	}

	private void warn(String name) {
		Toast.makeText(getContext(), resource.getString(name), Toast.LENGTH_SHORT).show();
	}

	private class SendTask extends AsyncTask<SimpleReplyModel, Void, String> {

		@Override
		protected String doInBackground(SimpleReplyModel... params) {
			return bottomListener.sendReply(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			sendBtn.setEnabled(true);
			if (result == null) {
				clear();
				bottomListener.onRefresh();
			} else {
				bottomListener.fail(result);
			}
		}
	}

	private class UploadAudioTask extends AsyncTask<String, Void, String> {

		private int time;

		UploadAudioTask(int time) {
			this.time = time;
		}

		@Override
		protected String doInBackground(String... params) {
			return bottomListener.uploadAudio(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				warn("mc_forum_reply_upload_fail");
			} else {
				audioPath = result;
				audioTime = time;
				voiceBox.setVisibility(View.GONE);
				updateAttachText();
			}
		}
	}

	private class UploadImageTask extends AsyncTask<String, Void, String> {

		private String localPath;

		@Override
		protected String doInBackground(String... params) {
			localPath = params[0];
			return new PostsServiceImpl(getContext()).uploadImage(localPath);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				warn("mc_forum_reply_upload_fail");
			} else {
				UploadPicModel model = new UploadPicModel();
				model.setUploadPath(result);
				model.setChangePath(localPath);
				uploadPicList.add(model);
				updateAttachText();
			}
		}
	}

	public interface BottomListener {
		void onRefresh();

		String sendReply(SimpleReplyModel simpleReplyModel);

		String uploadAudio(String audioFile);

		void fail(String message);
	}

	public static class SimpleReplyModel {
		private String content;
		private List<UserInfoModel> mentionedFriendList;
		private String audioPath;
		private int audioTime;
		private List<UploadPicModel> uploadPicList;

		public String getContent() {
			return content;
		}

		public List<UserInfoModel> getMentionedFriendList() {
			return mentionedFriendList;
		}

		public String getAudioPath() {
			return audioPath;
		}

		public int getAudioTime() {
			return audioTime;
		}

		public List<UploadPicModel> getUploadPicList() {
			return uploadPicList;
		}

		/**
		 * The bar sends no location: 0, 0, "" and requireLocation 0 (off).
		 */
		public double getLongitude() {
			return 0;
		}

		public double getLatitude() {
			return 0;
		}

		public String getLocation() {
			return "";
		}

		public int getRequireLocation() {
			return 0;
		}
	}
}
