/*
 * Tests each topic entry of the launcher list against the stub server's sample data. open() clicks
 * an entry by position, checks the class of the activity it starts and builds that activity from
 * the same intent; the tests then read titles and rows through the list's unwrapped
 * TopicList1FragmentAdapter. Paused AsyncTasks run inline, so idle() finishes a load, except where
 * a test queues the tasks itself to control their order. By the tests, entry 0 is the board list,
 * 1 and 2 recent and hot, 3 nearby, 4 to 6 the user's topics, replies and favourites, and 7
 * search.
 */
package com.brasanix.base.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brasanix.base.activity.LauncherActivity;
import com.brasanix.base.activity.fragment.BaseFragment;
import com.brasanix.base.topic.detail.activity.AnnounceDetailActivity;
import com.brasanix.base.topic.detail.activity.PostsDetailFragmentActivity;
import com.brasanix.base.topic.list.activity.SearchTopicListFragmentActivity;
import com.brasanix.base.topic.list.activity.TopicListFragmentActivity;
import com.brasanix.base.topic.list.activity.fragment.TopicList1Fragment;
import com.brasanix.base.topic.list.activity.fragment.adapter.TopicList1FragmentAdapter;
import com.brasanix.forum.android.model.TopicModel;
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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The topic jobs, each started from the launcher against the stub server's sample data. */
@RunWith(RobolectricTestRunner.class)
public class TopicJobsTest {

	private ForumServer server;
	/**
	 * Built fresh in each test; open() clicks its list and reads the intent it starts.
	 */
	private LauncherActivity launcher;

	@Before
	public void setUp() {
		server = ForumServer.start(18765);
		// Inline execution is the default; searchNextPageAfterAFailureAndAfterANewSearch swaps in
		// a queue partway through.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void boardTopicsOrderingAndLoadMore() throws Exception {
		TopicListFragmentActivity a = open(0, TopicListFragmentActivity.class);
		// The two announcements come first, ahead of the board's topics.
		assertEquals(Arrays.asList("Photo contest", "Server maintenance on Sunday", "Welcome to the forum",
				"Forum rules", "Camera for travel"), titles(a).subList(0, 5));
		// Row titles carry a tag prefix that the model titles read by titles() don't.
		assertEquals("[Announcement] Photo contest", text(row(a, 0), "mc_forum_topic_title_text"));
		View welcome = row(a, 2);
		assertEquals("[Essence] Welcome to the forum", text(welcome, "mc_forum_topic_title_text"));
		assertEquals(View.VISIBLE, welcome.findViewById(id("mc_forum_jing_img")).getVisibility());
		// Row 3 ("Forum rules") shows the stick mark.
		assertEquals(View.VISIBLE, row(a, 3).findViewById(id("mc_forum_ding_img")).getVisibility());

		// The essence order leaves the announcements and only the essence topics.
		click(a, "mc_forum_order_essence_btn");
		assertEquals(Arrays.asList("Photo contest", "Server maintenance on Sunday", "Welcome to the forum",
				"Morning at the square"), titles(a));

		// pages of 3: page 1 holds the 2 announcements and 3 topics, each later page 3 more topics
		Field pageSize = BaseFragment.class.getDeclaredField("pageSize");
		// pageSize is declared on BaseFragment, so it is looked up there and set on the fragment
		// instance.
		pageSize.setAccessible(true);
		TopicList1Fragment fragment = (TopicList1Fragment) a.getSupportFragmentManager()
				.findFragmentById(id("mc_forum_fragment_container"));
		pageSize.setInt(fragment, 3);
		// Clicking the latest order reloads page 1 with the new size: 2 announcements plus 3
		// topics gives 5.
		click(a, "mc_forum_order_latest_btn");
		assertEquals(5, titles(a).size());
		// Each load-more adds one page of 3: 5 + 3 + 3 = 11.
		fragment.onLoadMore();
		idle();
		fragment.onLoadMore();
		idle();
		List<String> all = titles(a);
		assertEquals(11, all.size());
		// Positions 5 and 6 are the first two topics of page 2.
		assertEquals(Arrays.asList("Quiet bars in Sanlitun", "Poll: best season to visit?"), all.subList(5, 7));
	}

	@Test
	public void recentAndHotKeepASavedCopy() {
		assertEquals("Camera for travel", titles(open(1, TopicListFragmentActivity.class)).get(2));
		TopicListFragmentActivity hot = open(2, TopicListFragmentActivity.class);
		assertEquals("[Hot] Street food near Wangfujing", text(row(hot, 2), "mc_forum_topic_title_text"));
		// The hot list hides the order buttons.
		assertEquals(View.GONE, hot.findViewById(id("mc_forum_order_box")).getVisibility());
		// With the server stopped, opening hot again must show the titles saved from the last
		// load.
		server.stop();
		assertEquals("Street food near Wangfujing", titles(open(2, TopicListFragmentActivity.class)).get(2));
		// Restarted so tearDown stops a running server.
		server = ForumServer.start(18765);
	}

	@Test
	public void nearbyTopicsShowPlaceAndDistance() {
		// Grants the location permission and sets a last known GPS fix so the nearby entry has a
		// position to search from.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLongitude(116.3990);
		here.setLatitude(39.9087);
		LocationManager lm = (LocationManager) launcher.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		TopicListFragmentActivity a = open(3, TopicListFragmentActivity.class);
		// Polls for up to five seconds, moving the main looper's clock 100 ms each pass, until the
		// nearby list has rows.
		long deadline = System.currentTimeMillis() + 5000;
		while (adapter(a).getCount() == 0 && System.currentTimeMillis() < deadline) {
			SystemClock.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue("no nearby topics", adapter(a).getCount() > 0);
		// The location text is the place, three spaces, then the distance: 128 m for the near
		// place, 1 km for the farther one.
		assertEquals("Tiananmen Square   128 m", text(row(a, 0), "mc_forum_location_text"));
		assertEquals("Wangfujing Street   1 km", text(row(a, 1), "mc_forum_location_text"));
	}

	@Test
	public void myTopicsRepliesAndFavourites() {
		TopicListFragmentActivity mine = open(4, TopicListFragmentActivity.class);
		assertEquals(Arrays.asList("Poll: best season to visit?", "Morning at the square"), titles(mine));
		// The poll tag has no space before the title, unlike the "[Essence] " tag.
		assertEquals("[Poll]Poll: best season to visit?", text(row(mine, 0), "mc_forum_topic_title_text"));
		assertEquals(Arrays.asList("Weekend in Shanghai", "Street food near Wangfujing", "Morning at the square",
				"Welcome to the forum"), titles(open(5, TopicListFragmentActivity.class)));
		assertEquals(Arrays.asList("Weekend in Shanghai", "Street food near Wangfujing"),
				titles(open(6, TopicListFragmentActivity.class)));
	}

	@Test
	public void searchByKeyword() {
		SearchTopicListFragmentActivity a = open(7, SearchTopicListFragmentActivity.class);
		EditText edit = (EditText) a.findViewById(id("mc_forum_search_edit"));
		// The lowercase keyword finds a title written with a capital letter.
		edit.setText("wangfujing");
		click(a, "mc_forum_search_btn");
		assertEquals(Arrays.asList("Street food near Wangfujing"), titles(a));
		// An empty keyword gives a toast and leaves the last result of one topic in place.
		edit.setText("");
		click(a, "mc_forum_search_btn");
		assertEquals("Please enter a keyword", ShadowToast.getTextOfLatestToast());
		assertEquals(1, titles(a).size());
	}

	@Test
	public void openingRows() {
		TopicListFragmentActivity a = open(0, TopicListFragmentActivity.class);
		// Row 2 is "Welcome to the forum", topic 1 on board 1.
		row(a, 2).performClick();
		Intent posts = shadowOf(a).getNextStartedActivity();
		assertEquals(PostsDetailFragmentActivity.class.getName(), posts.getComponent().getClassName());
		assertEquals(1L, posts.getLongExtra("topicId", 0));
		assertEquals(1L, posts.getLongExtra("boardId", 0));
		// topic 5 is for moderators only; the signed-in user (alice) is in the normal group
		row(a, titles(a).indexOf("Moderators: cleanup plan")).performClick();
		// A null here means no activity was started for the moderators-only topic.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("Only moderators may see this topic", ShadowToast.getTextOfLatestToast());

		// Row 0 is an announcement; its detail activity is built from the intent the click
		// started.
		row(a, 0).performClick();
		Activity anno = Robolectric.buildActivity(AnnounceDetailActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		idle();
		assertEquals("Photo contest", text(anno, "mc_forum_announce_title_text"));
		assertEquals("carol", text(anno, "mc_forum_announce_author_text"));
		assertTrue(text(anno, "mc_forum_announce_content_text").startsWith("Post your best travel photo"));
	}

	/** Pages of one: a next page that fails is offered again, and a new search drops a page still loading. */
	@Test
	public void searchNextPageAfterAFailureAndAfterANewSearch() throws Exception {
		SearchTopicListFragmentActivity a = open(7, SearchTopicListFragmentActivity.class);
		// Search keeps its page size on the activity itself, not on a fragment.
		Field pageSize = SearchTopicListFragmentActivity.class.getDeclaredField("pageSize");
		pageSize.setAccessible(true);
		pageSize.setInt(a, 1);
		List<String> expected = new ArrayList<String>();
		// The expected order comes from the service with the same keyword, as one page of 20.
		for (TopicModel t : new PostsServiceImpl(a).searchTopicList(new UserServiceImpl(a).getLoginUserId(), 0,
				"the", 1, 20)) {
			expected.add(t.getTitle());
		}
		EditText edit = (EditText) a.findViewById(id("mc_forum_search_edit"));
		edit.setText("the");
		a.findViewById(id("mc_forum_search_btn")).performClick();
		// the first page has come; the server goes away before the list asks for the next one
		server.stop();
		idle();
		// Stopping the server before idling makes the request for page 2 fail and the footer show
		// the failure text.
		assertEquals(MCResource.getInstance(a).getString("mc_forum_footer_fail"), footer(a).getText().toString());
		server = ForumServer.start(18765);
		// Clicking the footer after the restart asks again for the failed page.
		footer(a).performClick();
		idle();
		// the retry goes on from the failed page (and the list may load further pages after it)
		List<String> shown = titles(a);
		assertTrue(shown.size() > 1);
		// The shown titles must be a prefix of the service's order, so the retry neither skips nor
		// repeats a page.
		assertEquals(expected.subList(0, shown.size()), shown);

		// A fresh search activity, again with pages of one, for the stale-page case.
		a = open(7, SearchTopicListFragmentActivity.class);
		pageSize.setInt(a, 1);
		edit = (EditText) a.findViewById(id("mc_forum_search_edit"));
		List<Runnable> queued = new ArrayList<Runnable>();
		// From here tasks wait in this list until the test runs them, so their order can be
		// chosen.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		edit.setText("the");
		click(a, "mc_forum_search_btn");
		// Runs the first search; idling shows page 1 and lets the list queue its request for page
		// 2.
		queued.remove(0).run();
		idle();
		// the first page is shown and the list has asked for the next one
		assertEquals(1, queued.size());
		edit.setText("wangfujing");
		// The new search queues its task after the page-2 request still waiting.
		a.findViewById(id("mc_forum_search_btn")).performClick();
		// the new search is answered first, the page asked for before it after
		Collections.reverse(queued);
		// Run in reverse, the new search is answered before the old page 2.
		for (Runnable task : queued) {
			task.run();
		}
		idle();
		// Only the new search's result is left; the late page 2 of the old keyword is not added.
		assertEquals(Arrays.asList("Street food near Wangfujing"), titles(a));
	}

	/** A row reused for a topic whose picture isn't shown hides the thumbnail loaded for its last topic. */
	@Test
	public void aReusedTopicRowShowsOnlyItsOwnThumbnail() {
		TopicListFragmentActivity a = open(0, TopicListFragmentActivity.class);
		ListView lv = (ListView) a.findViewById(id("mc_forum_lv"));
		List<String> titles = titles(a);
		// Index of a topic whose thumbnail is shown.
		int morning = titles.indexOf("Morning at the square");
		View row = adapter(a).getView(morning, null, lv);
		ImageView thumbnail = (ImageView) row.findViewById(id("mc_forum_thumbnail_img"));
		// Polls for up to five seconds until the thumbnail is a bitmap whose top-left pixel is the
		// expected colour.
		long deadline = System.currentTimeMillis() + 5000;
		// the thumbnail is loaded once, drawn in the picture's colour
		while (!(thumbnail.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(0, 0) == 0xffffb74d)
				&& System.currentTimeMillis() < deadline) {
			SystemClock.sleep(10);
			idle();
		}
		// a topic with no picture, then one whose picture is not shown (status 0)
		((TopicModel) adapter(a).getItem(titles.indexOf("Street food near Wangfujing"))).setStatus(0);
		// For each title, the row is first bound to the topic with a thumbnail and then to the
		// other topic, so the thumbnail must be hidden again on rebinding.
		for (String other : Arrays.asList("Welcome to the forum", "Street food near Wangfujing")) {
			adapter(a).getView(morning, row, lv);
			adapter(a).getView(titles.indexOf(other), row, lv);
			idle();
			assertEquals(other, View.GONE, thumbnail.getVisibility());
		}
	}

	/**
	 * The last position of the list's adapter is the footer; its first child is the TextView
	 * holding its text.
	 */
	private static TextView footer(Activity a) {
		ListView lv = (ListView) a.findViewById(id("mc_forum_lv"));
		return (TextView) ((ViewGroup) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv)).getChildAt(0);
	}

	/**
	 * Position and id are both the entry number; the started intent is checked and then used to
	 * build the activity, which is idled so its first load is done.
	 */
	private <T extends Activity> T open(int entry, Class<T> type) {
		((ListView) launcher.findViewById(id("mc_forum_launcher_lv"))).performItemClick(null, entry, entry);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	private void click(Activity a, String viewName) {
		a.findViewById(id(viewName)).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Unwrapping the header adapter gives positions with no header offset.
	 */
	private static TopicList1FragmentAdapter adapter(Activity a) {
		ListView lv = (ListView) a.findViewById(id("mc_forum_lv"));
		return (TopicList1FragmentAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	/**
	 * Read from the adapter's models, so titles carry no row tag such as "[Essence] ".
	 */
	private static List<String> titles(Activity a) {
		List<String> titles = new ArrayList<String>();
		for (TopicModel t : adapter(a).getTopicList()) {
			titles.add(t.getTitle());
		}
		return titles;
	}

	/**
	 * Builds a new row with no convert view on each call.
	 */
	private static View row(Activity a, int position) {
		return adapter(a).getView(position, null, (ListView) a.findViewById(id("mc_forum_lv")));
	}

	/**
	 * Looks the view up in an Activity or a View, whichever is given.
	 */
	private static String text(Object parent, String name) {
		View v = parent instanceof Activity ? ((Activity) parent).findViewById(id(name)) : ((View) parent).findViewById(id(name));
		return ((TextView) v).getText().toString();
	}

	/**
	 * Resolves an id by its resource name in the app's package.
	 */
	private static int id(String name) {
		Context c = RuntimeEnvironment.getApplication();
		return c.getResources().getIdentifier(name, "id", c.getPackageName());
	}
}
