/*
 * Drives ReplyTopicActivity under Robolectric against a stub forum server that is started fresh
 * for each test on port 18765, then checks the stored replies through PostsServiceImpl. Each test
 * opens the editor the same way, with bob as the only post user, and waits for the activity's
 * locationComplete flag before acting. Async tasks run inline through the overridden executor, and
 * main-looper work is drained with idle() after each step that posts to it. The tests cover a full
 * publish, an empty submission, and a draft that is saved, reopened and sent.
 */
package com.brasanix.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brasanix.forum.android.db.SharedPreferencesDB;
import com.brasanix.forum.android.model.PostsModel;
import com.brasanix.forum.android.model.PostsNoticeModel;
import com.brasanix.forum.android.model.ReplyModel;
import com.brasanix.forum.android.model.TopicContentModel;
import com.brasanix.forum.android.model.UserInfoModel;
import com.brasanix.forum.android.service.impl.PermServiceImpl;
import com.brasanix.forum.android.service.impl.PostsServiceImpl;
import com.brasanix.forum.android.util.LocationUtil;
import com.brasanix.forum.android.util.MCResource;
import com.baidu.location.LocationClient;
import com.brasanix.stub.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/** The reply editor as a post's reply button opens it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ReplyTopicJobsTest {

	private ForumServer server;
	private Application app;
	private MCResource resource;
	/** Sample data: board 1 (Chat), topic 8 by bob (user 2); the signed-in user is alice (1, normal group). */
	private static final long BOARD_ID = 1, TOPIC_ID = 8;

	@Before
	public void setUp() {
		server = ForumServer.start(18765);
		// Async tasks run at once on the calling thread, so whatever they post is already queued
		// when idle() drains the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		resource = MCResource.getInstance(app);
		// Loads the signed-in user's permissions from the stub server before any test opens the
		// editor.
		new PermServiceImpl(app).loadPerm();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Opens the editor the way a post's reply button does: no reply target (-1), quoting the
	 * topic, and bob offered as the one user to mention. The main looper is then drained so that
	 * setup work settles.
	 */
	private ReplyTopicActivity open() {
		UserInfoModel bob = new UserInfoModel();
		bob.setUserId(2);
		bob.setNickname("bob");
		Intent intent = new Intent(app, ReplyTopicActivity.class).putExtra("boardId", BOARD_ID)
				.putExtra("topicId", TOPIC_ID).putExtra("toReplyId", -1L)
				.putExtra("isQuoteTopic", true).putExtra("pageFrom", 0L)
				.putExtra("postsUserList", new ArrayList<UserInfoModel>(Arrays.asList(bob)));
		ReplyTopicActivity activity = Robolectric.buildActivity(ReplyTopicActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View view(Activity activity, String id) {
		return activity.findViewById(resource.getViewId(id));
	}

	/** Waits for the location lookup (a worker thread) to report to the screen. */
	private void awaitLocation(ReplyTopicActivity activity) throws Exception {
		// Polls up to 300 times at 10 ms, about three seconds, draining the main looper each
		// round. It returns quietly on timeout and leaves the later assertions to fail.
		for (int i = 0; i < 300 && !activity.locationComplete; i++) {
			Thread.sleep(10);
			idle();
		}
	}

	/**
	 * Reads a private field declared on type, which may be a superclass of the target's class, as
	 * with locationUtil on BasePublishTopicActivity.
	 */
	private static Object field(Object target, Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	@Test
	public void publishesReplyWithFacePictureLocationAndVisibility() throws Exception {
		// Granting the permission and simulating a network fix at 31.23, 121.47 gives the location
		// lookup a position to report.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(31.23);
		fix.setLongitude(121.47);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ReplyTopicActivity activity = open();
		awaitLocation(activity);
		// The location client asks its own Geocoder for the address and places; feed it, then look again.
		Address address = new Address(Locale.US);
		address.setLocality("Shanghai");
		address.setFeatureName("People's Square");
		LocationUtil util = (LocationUtil) field(activity, BasePublishTopicActivity.class, "locationUtil");
		shadowOf((Geocoder) field(util.getLocationClient(), LocationClient.class, "geocoder"))
				.setFromLocation(Arrays.asList(address));
		// Once the geocoder has its address, the lookup is triggered again and awaited, so the
		// place list is built from the new result.
		view(activity, "mc_forum_take_location").performClick();
		view(activity, "mc_forum_take_location").performClick();
		awaitLocation(activity);
		// Opening the place box and picking its first entry puts that place in the location text,
		// which ends with the feature name.
		view(activity, "mc_forum_publish_location_box").performClick();
		((ListView) view(activity, "mc_forum_poi_list")).performItemClick(null, 0, 0);
		assertTrue(((TextView) view(activity, "mc_forum_publish_location_text")).getText().toString().endsWith("People's Square"));

		// The face picker appends its code after the typed text, so the first face turns "Nice one
		// @bob " into "Nice one @bob [smile]".
		EditText content = (EditText) view(activity, "mc_forum_content_edit");
		content.append("Nice one @bob ");
		view(activity, "mc_forum_choose_face").performClick();
		idle();
		GridView faces = (GridView) ((ViewGroup) view(activity, "mc_forum_face_pager")).getChildAt(0);
		faces.performItemClick(null, 0, 0);
		assertEquals("Nice one @bob [smile]", content.getText().toString());

		// A 64x48 PNG is written to the cache directory and returned as the gallery pick. Item 1
		// of the picture dialog starts the picker, and the result sent back carries the file URI.
		File image = new File(app.getCacheDir(), "gallery.png");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", image);
		view(activity, "mc_forum_take_picture").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		idle();

		// The visibility panel is opened and option 3 is checked before publishing; the checks
		// made as bob further down depend on this choice.
		view(activity, "mc_forum_set_visible").performClick();
		((RadioGroup) view(activity, "mc_forum_set_visible_group")).check(3);
		view(activity, "mc_forum_public_btn").performClick();
		idle();
		// A successful publish shows the reply-success string and finishes the editor.
		assertEquals(resource.getString("mc_forum_reply_succ"), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());

		// The replies are read back as alice, and the new reply is the last entry on a page of up
		// to 100 posts. Its content list holds the text first and the picture, type 1, second.
		List<PostsModel> posts = new PostsServiceImpl(app).getPosts(BOARD_ID, TOPIC_ID, 1, 100);
		ReplyModel reply = posts.get(posts.size() - 1).getReply();
		List<TopicContentModel> items = reply.getReplyContentList();
		assertEquals("Nice one @bob [smile]", items.get(0).getInfor().trim());
		assertEquals(1, items.get(1).getType());
		assertTrue(reply.getLocation().endsWith("People's Square"));
		// Moderators only: bob (normal group) sees the reply without its content, and got the @ notice.
		SharedPreferencesDB.getInstance(app).setUserId(2);
		posts = new PostsServiceImpl(app).getPosts(BOARD_ID, TOPIC_ID, 1, 100);
		assertTrue(posts.get(posts.size() - 1).getReply().getReplyContentList().isEmpty());
		// Bob's first @ notice points at this topic and names user 1, alice, as its sender.
		PostsNoticeModel at = new PostsServiceImpl(app).getAtPostsNoticeList(1, 20, 0).get(0);
		assertEquals(TOPIC_ID, at.getTopicId());
		assertEquals(1, at.getUserId());
	}

	@Test
	public void emptyReplyShowsTheErrorAndStays() throws Exception {
		// With no text entered, publishing shows the empty-content error and the editor stays
		// open.
		ReplyTopicActivity activity = open();
		awaitLocation(activity);
		view(activity, "mc_forum_public_btn").performClick();
		idle();
		assertEquals(resource.getString("mc_forum_error_content_empty"), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void draftWithACameraPhotoAndAVoiceClipReopensAndSendsBoth() throws Exception {
		ReplyTopicActivity activity = open();
		awaitLocation(activity);
		((EditText) view(activity, "mc_forum_content_edit")).append("half a thought [cool]");
		view(activity, "mc_forum_take_photo").performClick();
		// The camera is asked to write its photo to a content URI rather than a file path. The
		// photo bytes are then served for that URI before the result is delivered.
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content", output.getScheme());
		// the camera app writes its photo where the intent tells it to
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(output, () -> new ByteArrayInputStream(photo.toByteArray()));
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		// Opening the voice panel and clicking the record button twice records one clip.
		view(activity, "mc_forum_take_voice").performClick();
		view(activity, "mc_forum_audio_record_btn").performClick();
		view(activity, "mc_forum_audio_record_btn").performClick();
		idle();
		for (int i = 0; i < 2; i++) { // the first back closes the voice panel
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		// Confirming the leave dialog finishes the editor; the reopen below shows that the text,
		// photo and clip were kept as a draft.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());

		// Reopening the same topic restores the text, the photo as a bitmap image span and the
		// clip's time text, and all of them are sent together.
		ReplyTopicActivity reopened = open();
		awaitLocation(reopened);
		EditText content = (EditText) view(reopened, "mc_forum_content_edit");
		assertTrue(content.getText().toString().startsWith("half a thought [cool]"));
		boolean picture = false;
		for (ImageSpan span : content.getText().getSpans(0, content.length(), ImageSpan.class)) {
			picture |= span.getDrawable() instanceof BitmapDrawable;
		}
		assertTrue(picture);
		assertFalse(((TextView) view(reopened, "mc_forum_audio_time_text")).getText().toString().isEmpty());
		view(reopened, "mc_forum_public_btn").performClick();
		idle();
		assertTrue(reopened.isFinishing());
		List<PostsModel> posts = new PostsServiceImpl(app).getPosts(BOARD_ID, TOPIC_ID, 1, 100);
		assertEquals("", posts.get(posts.size() - 1).getReply().getLocation()); // no fix: no place, not "null"
		List<TopicContentModel> items = posts.get(posts.size() - 1).getReply().getReplyContentList();
		assertEquals("half a thought [cool]", items.get(0).getInfor().trim());
		assertEquals(1, items.get(1).getType());
		// The voice clip, type 5, is the last content item.
		assertEquals(5, items.get(items.size() - 1).getType());
	}
}
