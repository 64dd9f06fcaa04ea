/*
 * Tests a topic's posts screen for a topic chosen in setUp from the stub server's sample data.
 * setUp loads permissions, picks the first topic whose posts let all three orders differ, and
 * opens PostsDetailFragmentActivity with the extras copied from that topic. The tests read posts
 * as groups of the ExpandableListView's PostsDetail1FragmentAdapter, group 0 being the topic
 * itself, and use the reply bar, the quote editor and the back key.
 */
package com.brasanix.base.topic.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brasanix.base.activity.ReplyTopicActivity;
import com.brasanix.base.topic.detail.activity.PostsDetailFragmentActivity;
import com.brasanix.base.topic.detail.activity.fragment.adapter.PostsDetail1FragmentAdapter;
import com.brasanix.forum.android.db.SharedPreferencesDB;
import com.brasanix.forum.android.model.AnnoModel;
import com.brasanix.forum.android.model.PostsNoticeModel;
import com.brasanix.forum.android.model.TopicModel;
import com.brasanix.forum.android.service.impl.LocationServiceImpl;
import com.brasanix.forum.android.service.impl.PermServiceImpl;
import com.brasanix.forum.android.service.impl.PostsServiceImpl;
import com.brasanix.forum.android.util.MCResource;
import com.brasanix.stub.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A topic's posts and its reply bar, opened as the topic list opens a topic. */
@RunWith(RobolectricTestRunner.class)
public class PostsJobsTest {

	private ForumServer server;
	private MCResource resource;
	/**
	 * Stays null if no topic matches the checks in setUp, and the intent built after the loop then
	 * fails.
	 */
	private TopicModel topic;
	private PostsDetailFragmentActivity activity;
	private ExpandableListView lv;

	@Before
	public void setUp() {
		server = ForumServer.start(18765);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Context app = RuntimeEnvironment.getApplication();
		resource = MCResource.getInstance(app);
		new PermServiceImpl(app).loadPerm();
		// a topic whose author also replied, so that all three orders differ
		PostsServiceImpl service = new PostsServiceImpl(app);
		// Keeps the first topic that is not an announcement, has more than one post by its author
		// and more than three posts in all, so the author order and the two floor orders each give
		// a different list.
		for (TopicModel t : service.getTopicList(0, 1, 20)) {
			if (!(t instanceof AnnoModel) && topic == null
					&& service.getUserPosts(t.getBoardId(), t.getTopicId(), t.getUserId(), 1, 20).size() > 1
					&& service.getPosts(t.getBoardId(), t.getTopicId(), 1, 20).size() > 3) {
				topic = t;
			}
		}
		// The extras are copied from the chosen topic model; the board name is left empty.
		Intent intent = new Intent(app, PostsDetailFragmentActivity.class)
				.putExtra("boardId", topic.getBoardId()).putExtra("boardName", "")
				.putExtra("topicId", topic.getTopicId()).putExtra("topicUserId", topic.getUserId())
				.putExtra("baseUrl", topic.getBaseUrl()).putExtra("thumbnailImageUrl", topic.getPicPath())
				.putExtra("type", topic.getType()).putExtra("topic_stick", topic.getTop())
				.putExtra("topic_essence", topic.getEssence()).putExtra("topicStatus", topic.getStatus());
		activity = Robolectric.buildActivity(PostsDetailFragmentActivity.class, intent).setup().get();
		idle();
		// Read after idling, once the first page of posts is in the list.
		lv = (ExpandableListView) view("mc_forum_lv");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View view(String name) {
		return activity.findViewById(resource.getViewId(name));
	}

	private void click(String name) {
		view(name).performClick();
		idle();
	}

	private PostsDetail1FragmentAdapter adapter() {
		return (PostsDetail1FragmentAdapter) lv.getExpandableListAdapter();
	}

	private String text(View row, String name) {
		return ((TextView) row.findViewById(resource.getViewId(name))).getText().toString();
	}

	/** Floor label of each post as its row shows it: "Topic", "#1", ... */
	private String floors() {
		// Builds a new group view for each post and joins the floor labels with spaces; trim drops
		// the trailing space.
		String floors = "";
		for (int i = 0; i < adapter().getGroupCount(); i++) {
			floors += text(adapter().getGroupView(i, true, null, lv), "mc_forum_posts_floor_text") + " ";
		}
		return floors.trim();
	}

	@Test
	public void showsPostsInTheThreeOrders() {
		View first = adapter().getGroupView(0, true, null, lv);
		assertTrue(text(first, "mc_forum_posts_title_text").endsWith(topic.getTitle()));
		// The default order lists replies from #1 upward after the topic.
		assertTrue(floors(), floors().startsWith("Topic #1 #2 #3"));
		click("mc_forum_posts_order_desc");
		// n is the number of replies: with 5 groups, n is 4 and the descending order starts "Topic
		// #4 #3".
		int n = adapter().getGroupCount() - 1;
		assertTrue(floors(), floors().startsWith("Topic #" + n + " #" + (n - 1)));
		// The author order keeps only posts by the topic's author; setUp chose a topic where that
		// is more than one.
		click("mc_forum_posts_order_author");
		for (int i = 0; i < adapter().getGroupCount(); i++) {
			assertEquals(topic.getUserNickName(), text(adapter().getGroupView(i, true, null, lv), "mc_forum_posts_user_text"));
		}
		assertTrue(adapter().getGroupCount() > 1);
	}

	@Test
	public void replyFromTheBarShowsAfterReload() {
		// In the descending order the newest reply is group 1, right after the topic.
		click("mc_forum_posts_order_desc");
		// mentioning the topic's author (one of the posts' authors) leaves them an @ notice
		String reply = "@" + topic.getUserNickName() + " A reply from the bar";
		((EditText) view("mc_forum_reply_edit")).setText(reply);
		click("mc_forum_reply_send_btn");
		assertEquals(resource.getString("mc_forum_reply_succ"), ShadowToast.getTextOfLatestToast());
		// A sent reply clears the edit box.
		assertEquals("", ((EditText) view("mc_forum_reply_edit")).getText().toString());
		assertEquals(reply, text(adapter().getGroupView(1, true, null, lv), "mc_forum_topic_info_text"));
		// Switching the stored user to the topic's author makes the @ notice list the author's;
		// the newest notice is read first.
		SharedPreferencesDB.getInstance(activity).setUserId(topic.getUserId());
		PostsNoticeModel notice = new PostsServiceImpl(activity).getAtPostsNoticeList(1, 20, 0).get(0);
		assertEquals(reply, notice.getReplyContentList().get(0).getInfor());
	}

	@Test
	public void emptyReplyShowsTheErrorMessage() {
		// Sending with an empty box shows a toast starting with the empty-content message.
		click("mc_forum_reply_send_btn");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(resource.getString("mc_forum_error_content_empty")));
	}

	@Test
	public void replyFromTheQuoteButtonsEditorShowsWithItsPlaceWithoutAPull() throws Exception {
		// Saves a location and keeps its address; the new post's row must show this place.
		String place = new LocationServiceImpl(activity).saveLocation(116.4108, 39.9149).getAddrStr();
		int posts = adapter().getGroupCount();
		// Group 2 is the second reply; its reply button opens the quote editor for a result.
		adapter().getGroupView(2, true, null, lv).findViewById(resource.getViewId("mc_forum_posts_reply_btn")).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ReplyTopicActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(adapter().getGroup(2).getReply().getReplyPostsId(), intent.getLongExtra("toReplyId", 0));
		assertEquals(topic.getTopicId(), intent.getLongExtra("topicId", 0));
		assertTrue(intent.getBooleanExtra("isQuoteTopic", false));
		// The editor receives the list of the topic's post authors.
		assertTrue(((List<?>) intent.getSerializableExtra("postsUserList")).size() > 1);

		ReplyTopicActivity editor = Robolectric.buildActivity(ReplyTopicActivity.class, intent).setup().get();
		((EditText) editor.findViewById(resource.getViewId("mc_forum_content_edit"))).append("Quoted");
		// publishing waits for the location lookup, a worker thread
		for (int i = 0; i < 300 && !editor.isFinishing(); i++) {
			Thread.sleep(10);
			editor.findViewById(resource.getViewId("mc_forum_public_btn")).performClick();
			idle();
		}
		// Hands the editor's result code back to the detail screen with the intent it started, as
		// the framework would on return.
		shadowOf(activity).receiveResult(intent, shadowOf(editor).getResultCode(), null);
		idle();
		// The new post is added at the end of the list without a pull to refresh.
		assertEquals(posts + 1, adapter().getGroupCount());
		View row = adapter().getGroupView(posts, true, null, lv);
		assertEquals("Quoted", text(row, "mc_forum_topic_info_text"));
		assertEquals(place, text(row, "mc_forum_posts_location_text"));
	}

	@Test
	public void backClosesTheVoicePanelFirst() {
		// Opening the voice panel first, so the first back key has something to close.
		click("mc_forum_reply_voice_btn");
		assertEquals(View.VISIBLE, view("mc_forum_reply_voice_box").getVisibility());
		back();
		assertEquals(View.GONE, view("mc_forum_reply_voice_box").getVisibility());
		// The first back only closes the panel; the second closes the activity.
		assertFalse(activity.isFinishing());
		back();
		assertTrue(activity.isFinishing());
	}

	private void back() {
		// A back press needs both the down and up events.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}
}
