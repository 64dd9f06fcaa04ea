/*
 * Robolectric tests that host the notice and user-list fragments in FragmentHostActivity and
 * compare the rows their adapters build with what the service classes return from the same stub
 * server. setUp must run in its set order: it starts the server, makes paused AsyncTasks run
 * inline, reads the stored user id and loads permissions. After that, idling the main looper is
 * enough for a list to finish loading. Each test builds its activity through host(), reads data
 * rows through rows(), and checks clicks by popping the intents the activity started.
 */
package com.brasanix.base.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brasanix.base.activity.FragmentHostActivity;
import com.brasanix.base.activity.ReplyTopicActivity;
import com.brasanix.base.activity.fragment.BaseFragment;
import com.brasanix.base.activity.widget.pulltorefresh.PullToRefreshListView;
import com.brasanix.base.msg.activity.fragment.BaseAtComment1Fragment;
import com.brasanix.base.msg.activity.fragment.adapter.BaseAtComment1FragmentAdapter;
import com.brasanix.base.topic.detail.activity.PostsDetailFragmentActivity;
import com.brasanix.forum.android.db.SharedPreferencesDB;
import com.brasanix.forum.android.model.PostsNoticeModel;
import com.brasanix.forum.android.model.UserInfoModel;
import com.brasanix.forum.android.service.impl.PermServiceImpl;
import com.brasanix.forum.android.service.impl.PostsServiceImpl;
import com.brasanix.forum.android.service.impl.UserServiceImpl;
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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The @-me and reply notice lists and the user lists, hosted as the launcher opens them. */
@RunWith(RobolectricTestRunner.class)
public class NoticeJobsTest {

	/**
	 * Reassigned when checkRetry restarts the server, so tearDown always stops the instance that
	 * is running.
	 */
	private ForumServer server;
	private Context app;
	private MCResource resource;
	private SharedPreferencesDB db;
	private long userId;

	@Before
	public void setUp() {
		server = ForumServer.start(18765);
		// Runnable::run makes each AsyncTask body run as soon as it is submitted, so only the
		// results posted to the main looper are left for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		resource = MCResource.getInstance(app);
		db = SharedPreferencesDB.getInstance(app);
		// The same id goes to the service calls that build the expected data and, for user lists,
		// into the hosting intent, so both sides see one user.
		userId = db.getUserId();
		// Permissions are loaded before any fragment is hosted.
		new PermServiceImpl(app).loadPerm();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * A userType of 0 adds no user extras, which is how the notice lists are opened; any positive
	 * value also adds the stored userId.
	 */
	private Activity host(String fragment, int userType) {
		Intent intent = new Intent(app, FragmentHostActivity.class).putExtra("fragment", fragment);
		if (userType > 0) {
			intent.putExtra("userType", userType).putExtra("userId", userId);
		}
		Activity activity = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
		// Idling delivers the results of the loads the fragment started during setup, so the list
		// is filled before the caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The list's data rows, as the list's adapter makes them (header and footer left out). */
	private List<View> rows(Activity activity, String idInRow) {
		ListView lv = (ListView) activity.findViewById(resource.getViewId("mc_forum_lv"));
		List<View> rows = new ArrayList<View>();
		// The count includes header and footer positions; a position is kept only if its view
		// holds idInRow.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (row.findViewById(resource.getViewId(idInRow)) != null) {
				rows.add(row);
			}
		}
		return rows;
	}

	private String text(View row, String id) {
		return ((TextView) row.findViewById(resource.getViewId(id))).getText().toString();
	}

	/**
	 * Walks the tree depth first and joins the text of each TextView with a trailing newline, so a
	 * group holding TextViews "a" and "b" gives "a\nb\n"; views that are neither a TextView nor a
	 * group add "".
	 */
	private String allText(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString() + "\n";
		}
		String s = "";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				s += allText(((ViewGroup) view).getChildAt(i));
			}
		}
		return s;
	}

	/**
	 * Hosts a notice list, checks each row's sender and content in order, then clicks the first
	 * row's check and reply buttons and checks the intents they start.
	 */
	private void checkNotices(String fragment, List<PostsNoticeModel> expected, long pageFrom) {
		Activity activity = host(fragment, 0);
		List<View> rows = rows(activity, "mc_forum_notice_user_text");
		// Without this an empty list would pass the loops unchecked and only fail later at get(0).
		assertTrue(expected.size() > 0);
		assertEquals(expected.size(), rows.size());
		for (int i = 0; i < rows.size(); i++) {
			PostsNoticeModel m = expected.get(i);
			assertEquals(m.getReplyNickName(), text(rows.get(i), "mc_forum_notice_user_text"));
			// The expected text is the first entry of the reply content list when there is one,
			// otherwise the plain reply content.
			String content = m.getReplyContentList() != null && !m.getReplyContentList().isEmpty()
					? m.getReplyContentList().get(0).getInfor() : m.getReplyContent();
			assertTrue(allText(rows.get(i)).contains(content));
		}
		PostsNoticeModel first = expected.get(0);
		// getNextStartedActivity pops one intent per call, so the check click must be read before
		// the reply click is made.
		rows.get(0).findViewById(resource.getViewId("mc_forum_notice_check_btn")).performClick();
		Intent check = shadowOf(activity).getNextStartedActivity();
		assertEquals(PostsDetailFragmentActivity.class.getName(), check.getComponent().getClassName());
		assertEquals(first.getTopicId(), check.getLongExtra("topicId", 0));
		rows.get(0).findViewById(resource.getViewId("mc_forum_notice_reply_btn1")).performClick();
		Intent reply = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReplyTopicActivity.class.getName(), reply.getComponent().getClassName());
		assertEquals(first.getReplyPostsId(), reply.getLongExtra("toReplyId", 0));
		assertTrue(reply.getBooleanExtra("isQuoteTopic", false));
		// The @-me list is expected to pass 2 as pageFrom and the reply list 1, as the two callers
		// give.
		assertEquals(pageFrom, reply.getLongExtra("pageFrom", 0));
	}

	@Test
	public void atMeListShowsNoticesAndSavesLastSeen() {
		// The expected page is fetched with the last-seen time as it stands before hosting,
		// because hosting the list changes that time.
		List<PostsNoticeModel> expected = new PostsServiceImpl(app).getAtPostsNoticeList(1, 20,
				db.getAtMeLastTime(userId));
		checkNotices("at", expected, 2);
		// Showing the list stores the reply date of the first notice as the new @-me last-seen
		// time.
		assertEquals(expected.get(0).getReplyDate(), db.getAtMeLastTime(userId));
	}

	@Test
	public void replyListShowsNoticesAndSavesLastSeen() {
		List<PostsNoticeModel> expected = new PostsServiceImpl(app).getPostsNoticeList(userId, 1, 20,
				db.getReplyLastTime(userId));
		// Same check for replies, with pageFrom 1 and the reply last-seen time.
		checkNotices("comment", expected, 1);
		assertEquals(expected.get(0).getReplyDate(), db.getReplyLastTime(userId));
	}

	private List<String> names(Activity activity) {
		List<String> names = new ArrayList<String>();
		for (View row : rows(activity, "mc_forum_user_name_text")) {
			names.add(text(row, "mc_forum_user_name_text"));
		}
		return names;
	}

	private List<String> names(List<UserInfoModel> users) {
		List<String> names = new ArrayList<String>();
		for (UserInfoModel user : users) {
			names.add(user.getNickname());
		}
		return names;
	}

	/**
	 * The userType values 2, 4 and 3 are paired with the recommended, friend and fan service calls
	 * whose names each list must match.
	 */
	@Test
	public void userListsShowServerUsersAndFollowUpdatesRow() {
		UserServiceImpl users = new UserServiceImpl(app);
		Activity recommended = host("user", 2);
		assertEquals(names(users.getRecommendUser(userId, 1, 20, false)), names(recommended));
		Activity friends = host("user", 4);
		assertEquals(names(users.getUserFriendList(userId, 1, 20, false)), names(friends));
		Activity fansList = host("user", 3);
		List<UserInfoModel> fans = users.getUserFanList(userId, 1, 20);
		assertEquals(names(fans), names(fansList));

		// Scans to the first fan whose isFollow is not 1; the fan list must hold such a fan.
		int i = 0;
		while (fans.get(i).getIsFollow() == 1) {
			i++;
		}
		// Rows are rebuilt on each rows() call, so the row is read again after the click to see
		// its new label.
		rows(fansList, "mc_forum_user_follow_btn").get(i)
				.findViewById(resource.getViewId("mc_forum_user_follow_btn")).performClick();
		// Idling delivers the follow result to the row before its label is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(resource.getString("mc_forum_user_unfollow"),
				text(rows(fansList, "mc_forum_user_follow_btn").get(i), "mc_forum_user_follow_btn"));
		// the open friends list hears of the follow too and reloads: the fan is now a friend
		assertTrue(names(friends).contains(fans.get(i).getNickname()));
	}

	/** Pages of one: a next page that fails is offered again in the footer, and the retry goes on from it. */
	@Test
	public void aNextPageThatFailsIsOfferedAgain() throws Exception {
		// Passing 0 as the last time fetches the full reply list for the expected order.
		List<String> senders = new ArrayList<String>();
		for (PostsNoticeModel m : new PostsServiceImpl(app).getPostsNoticeList(userId, 1, 20, 0)) {
			senders.add(m.getReplyNickName());
		}
		checkRetry(host("comment", 0), BaseAtComment1Fragment.class, "mc_forum_notice_user_text", senders);
		checkRetry(host("user", 2), BaseFragment.class, "mc_forum_user_name_text",
				names(new UserServiceImpl(app).getRecommendUser(userId, 1, 20, false)));
	}

	/**
	 * Sets the fragment's page size to 1 by reflection, loads the first page, fails the next page
	 * by stopping the server, then clicks the footer and checks the list carries on from the
	 * failed page.
	 */
	private void checkRetry(Activity activity, Class<?> pageSizeOwner, String nameId, List<String> expected) throws Exception {
		Object fragment = ((FragmentActivity) activity).getSupportFragmentManager()
				.findFragmentById(resource.getViewId("mc_forum_fragment_container"));
		// getDeclaredField finds only fields declared on that class itself, so the caller passes
		// the class that declares pageSize, not the fragment's own class.
		Field pageSize = pageSizeOwner.getDeclaredField("pageSize");
		pageSize.setAccessible(true);
		pageSize.setInt(fragment, 1);
		PullToRefreshListView lv = (PullToRefreshListView) activity.findViewById(resource.getViewId("mc_forum_lv"));
		// Reloads from page 1 with the new page size of 1.
		lv.onRefresh();
		// the first page has come; the server goes away before the list asks for the next one
		server.stop();
		// Idling runs the next-page request against the stopped server, which should turn the
		// footer into the failure text.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(resource.getString("mc_forum_footer_fail"), footer(lv).getText().toString());
		// Restarted on the same port so the footer click reaches it.
		server = ForumServer.start(18765);
		footer(lv).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> shown = new ArrayList<String>();
		for (View row : rows(activity, nameId)) {
			shown.add(text(row, nameId));
		}
		// the retry goes on from the failed page (and the list may load further pages after it)
		assertTrue(shown.size() > 1);
		// The shown names must be a prefix of the server's order: for expected [a, b, c] and two
		// shown rows, they must be [a, b], with no gap or repeat at the failed page.
		assertEquals(expected.subList(0, shown.size()), shown);
	}

	/**
	 * The last position of the list's adapter is the footer, whose first child is its TextView.
	 */
	private TextView footer(ListView lv) {
		return (TextView) ((ViewGroup) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv)).getChildAt(0);
	}

	/** A row reused for a sender with no avatar shows none, not the one loaded for its last notice. */
	@Test
	public void aReusedNoticeRowShowsOnlyItsOwnAvatar() {
		ListView lv = (ListView) host("comment", 0).findViewById(resource.getViewId("mc_forum_lv"));
		// Unwrapping the HeaderViewListAdapter gives data positions with no header offset.
		BaseAtComment1FragmentAdapter adapter = (BaseAtComment1FragmentAdapter)
				((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		// Each index ends as the last position of its kind; both start at 0, so the list must hold
		// notices with and without an icon.
		int withIcon = 0, without = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).getIcon().isEmpty()) {
				without = i;
			} else {
				withIcon = i;
			}
		}
		View row = adapter.getView(withIcon, null, lv);
		ImageView icon = (ImageView) row.findViewById(resource.getViewId("mc_forum_user_icon_img"));
		// The wait sleeps real time between idles for up to five seconds, since idling alone does
		// not finish the avatar load; it stops once the image is a bitmap with the expected
		// top-left pixel.
		long deadline = System.currentTimeMillis() + 5000;
		// the avatar is loaded once, drawn in the sender's colour
		while (!(icon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(0, 0) == 0xff64b5f6)
				&& System.currentTimeMillis() < deadline) {
			SystemClock.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Rebinding the same row to the notice with an icon and then to one without takes the
		// convert-view path, as a scrolling list does.
		adapter.getView(withIcon, row, lv);
		adapter.getView(without, row, lv);
		// Idling runs anything posted for the old avatar before the image is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(icon.getDrawable());
	}
}
