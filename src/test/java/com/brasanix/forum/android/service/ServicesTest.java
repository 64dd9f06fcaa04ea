package com.brasanix.forum.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.brasanix.forum.android.db.SharedPreferencesDB;
import com.brasanix.forum.android.model.AnnoModel;
import com.brasanix.forum.android.model.PostsModel;
import com.brasanix.forum.android.model.PostsNoticeModel;
import com.brasanix.forum.android.model.TopicModel;
import com.brasanix.forum.android.model.UploadPicModel;
import com.brasanix.forum.android.model.UserInfoModel;
import com.brasanix.forum.android.service.impl.LocationServiceImpl;
import com.brasanix.forum.android.service.impl.PermServiceImpl;
import com.brasanix.forum.android.service.impl.PostsServiceImpl;
import com.brasanix.forum.android.service.impl.UserServiceImpl;
import com.brasanix.stub.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	/**
	 * These are the separator and the image marker for createPublishTopicJson: text between two
	 * SPLITs that starts with IMG becomes an image part (see replyShowsInPostsAndNotices).
	 */
	private static final String SPLIT = "" + (char) 0x00df, IMG = "" + (char) 0x00e1;
	private static ForumServer server;

	@BeforeClass
	public static void startServer() {
		// One server serves the whole class, so replies and follows made by one test stay for the
		// others.
		server = ForumServer.start(18765);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private Context context() {
		return RuntimeEnvironment.getApplication();
	}

	private PostsService posts() {
		return new PostsServiceImpl(context());
	}

	private List<Long> topicIds(List<TopicModel> list) {
		List<Long> ids = new ArrayList<Long>();
		for (TopicModel t : list) {
			// Announcements are keyed by their negated anno id so they can't be taken for topic
			// ids: anno 1 becomes -1.
			ids.add(t instanceof AnnoModel ? -((AnnoModel) t).getAnnoId() : t.getTopicId());
		}
		return ids;
	}

	@Test
	public void boardListPutsAnnouncementFirstAndPages() {
		List<TopicModel> page1 = posts().getTopicList(1, 1, 3);
		// The page size counts topics only, so a size of 3 gives the announcement plus three
		// topics.
		assertEquals(Arrays.asList(-1L, 1L, 8L, 6L), topicIds(page1));
		assertEquals(6, page1.get(0).getTotalNum());
		assertEquals(1, page1.get(0).getHasNext());
		assertEquals("carol", ((AnnoModel) page1.get(0)).getAuthor());
		List<TopicModel> page2 = posts().getTopicList(1, 2, 3);
		assertEquals(Arrays.asList(5L, 4L), topicIds(page2));
		assertEquals(0, page2.get(0).getHasNext());
		assertTrue(posts().getAnnoDetail(1).getAnnoContent().contains("read-only"));
		// An unknown announcement answers a model carrying an error code.
		assertEquals("not_found", posts().getAnnoDetail(99).getErrorCode());
	}

	@Test
	public void listOrdersAndKeptCopy() {
		assertEquals(Arrays.asList(-2L, -1L, 1L, 2L), topicIds(posts().getEssenceTopicList(0, 1, 20)));
		List<TopicModel> hot = posts().getHotTopicList(0, 1, 20, true);
		List<TopicModel> byTime = posts().getPostTimeTopicList(0, 1, 20);
		// Indices 0 and 1 are announcements, so the order is checked from index 2 on.
		for (int i = 3; i < hot.size(); i++) {
			assertTrue(hot.get(i - 1).getReplieCount() >= hot.get(i).getReplieCount());
			assertTrue(byTime.get(i - 1).getCreateDate() >= byTime.get(i).getCreateDate());
		}
		assertEquals("/files/p2.png", hot.get(2).getPicPath());
		// Asked again, the list comes from the kept copy: the same ids, hasNext -1 and a positive
		// lastUpdate.
		List<TopicModel> kept = posts().getHotTopicList(0, 1, 20, true);
		assertEquals(topicIds(hot), topicIds(kept));
		assertEquals(-1, kept.get(0).getHasNext());
		assertTrue(kept.get(0).getLastUpdate() > 0);
	}

	@Test
	public void searchWithinBoard() {
		assertEquals(Arrays.asList(4L), topicIds(posts().searchTopicList(1, 0, "BUND", 1, 20)));
		// Keywords match regardless of case; board 0 searches every board, and board 2 holds no
		// match.
		assertEquals(Arrays.asList(4L), topicIds(posts().searchTopicList(1, 1, "bund", 1, 20)));
		assertTrue(posts().searchTopicList(1, 2, "bund", 1, 20).isEmpty());
	}

	@Test
	public void postsInThreeOrders() {
		List<PostsModel> asc = posts().getPosts(1, 1, 1, 20);
		List<PostsModel> desc = posts().getPostsByDesc(1, 1, 1, 20);
		// Only user 2's posts in topic 1.
		List<PostsModel> author = posts().getUserPosts(1, 1, 2, 1, 20);
		assertEquals(1, asc.get(0).getTopic().getTopicId());
		assertEquals("Say hello here [smile]", asc.get(0).getTopic().getTopicContentList().get(0).getInfor());
		assertEquals(4, asc.get(0).getTotalNum());
		assertEquals(1, desc.get(0).getTopic().getTopicId());
		// Index 0 is always the topic; the replies follow as floors 1 to 3, or 3 to 1 in
		// descending order.
		assertEquals(Arrays.asList(1, 2, 3, 3, 2, 1), Arrays.asList(asc.get(1).getReply().getFloor(), asc.get(2).getReply().getFloor(),
				asc.get(3).getReply().getFloor(), desc.get(1).getReply().getFloor(), desc.get(2).getReply().getFloor(),
				desc.get(3).getReply().getFloor()));
		assertEquals(2, author.size());
		assertEquals(2, author.get(1).getReply().getReplyUserId());
	}

	@Test
	public void replyShowsInPostsAndNotices() throws Exception {
		File file = new File(context().getCacheDir(), "shot.png");
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] {1, 2, 3});
		out.close();
		String path = posts().uploadImage(file.getPath());
		InputStream in = new URL("http://127.0.0.1:18765" + path).openStream();
		// The three uploaded bytes come back from the returned path.
		assertEquals(3, in.read(new byte[8]));
		in.close();

		UserInfoModel carol = new UserInfoModel();
		carol.setUserId(3);
		carol.setNickname("carol");
		UploadPicModel pic = new UploadPicModel();
		pic.setUploadPath(path);
		String json = posts().createPublishTopicJson("Yes [smile]\n" + SPLIT + IMG + path + SPLIT + "really", SPLIT, IMG,
				Arrays.asList(carol), null, 0, Arrays.asList(pic));
		// replyTopic answers null on success and an error code otherwise.
		assertNull(posts().replyTopic(2, 3, json, "", 7, true, 0, 0, 0, "", 0, 1));

		// Index 0 is the topic, so index 1 is the newest reply.
		PostsModel newest = posts().getPostsByDesc(2, 3, 1, 20).get(1);
		assertEquals("alice", newest.getReply().getUserNickName());
		assertEquals(Arrays.asList("Yes [smile]\n", path, "really"), Arrays.asList(newest.getReply().getReplyContentList().get(0).getInfor(),
				newest.getReply().getReplyContentList().get(1).getInfor(), newest.getReply().getReplyContentList().get(2).getInfor()));
		// Type 1 marks the image part.
		assertEquals(1, newest.getReply().getReplyContentList().get(1).getType());

		SharedPreferencesDB db = SharedPreferencesDB.getInstance(context());
		// Notices are read for the signed-in user, which is switched here through
		// SharedPreferencesDB.
		db.setUserId(5);
		PostsNoticeModel toErin = posts().getPostsNoticeList(5, 1, 20, 0).get(0);
		assertEquals("alice", toErin.getReplyNickName());
		assertEquals("The scorpions are real", toErin.getQuoteContent());
		db.setUserId(3);
		PostsNoticeModel toCarol = posts().getAtPostsNoticeList(1, 20, 0).get(0);
		assertEquals(newest.getReply().getReplyPostsId(), toCarol.getReplyPostsId());
		assertEquals(3, toCarol.getTopicId());
		// The @ notice joins the text parts and leaves the image out: "Yes [smile]\n" + "really".
		assertEquals("Yes [smile]\nreally", toCarol.getReplyContent());
	}

	@Test
	public void emptyReplyAndDeniedBoardAnswerErrorCodes() {
		PermService perm = new PermServiceImpl(context());
		// Before loadPerm, every permission answers 0.
		assertEquals(0, perm.getPermNum("usergroup", "visit", -1L));
		assertTrue(perm.loadPerm());
		assertEquals("normal", perm.getGroupType());
		assertEquals(1, perm.getPermNum("usergroup", "upload", -1L));
		assertEquals(1, perm.getPermNum("boards", "upload", 2));
		assertEquals(0, perm.getPermNum("boards", "reply", 3));
		String text = posts().createPublishTopicJson("hi", SPLIT, IMG, null, null, 0, null);
		// Board 3 denies replies, so no_permission comes back.
		assertEquals("no_permission", posts().replyTopic(3, 9, text, "", -1, false, 0, 0, 0, "", 0, 1));
		String empty = posts().createPublishTopicJson("  ", SPLIT, IMG, null, null, 0, null);
		// Content that is only whitespace counts as empty.
		assertEquals("content_empty", posts().replyTopic(1, 1, empty, "", -1, false, 0, 0, 0, "", 0, 1));
		SharedPreferencesDB.getInstance(context()).setUserId(3);
		assertTrue(perm.loadPerm());
		assertEquals("system", perm.getGroupType());
	}

	@Test
	public void surroundingTopicsAndUsers() {
		// Topics within 3000 m of the point, nearest first.
		List<TopicModel> near = posts().getNetSurroundTopic(116.404, 39.915, 3000, 1, 20);
		assertEquals(Arrays.asList(3L, 2L), topicIds(near));
		assertTrue(near.get(0).getDistance() > 0 && near.get(0).getDistance() < near.get(1).getDistance());
		// The local list gives the same topics as the net query above.
		assertEquals(Arrays.asList(3L, 2L), topicIds(posts().getLocalSurroundTopic()));
		UserService users = new UserServiceImpl(context());
		List<UserInfoModel> nearUsers = users.getSurroundUser(1, 116.404, 39.915, 3000, 1, 20);
		assertEquals(2, nearUsers.size());
		assertEquals("bob", nearUsers.get(0).getNickname());
		assertEquals("Wangfujing Street", nearUsers.get(0).getLocation());
		assertEquals("carol", users.getLocalSurroundUser(1, 1, 20).get(1).getNickname());
		LocationService location = new LocationServiceImpl(context());
		assertEquals("Wangfujing Street", location.saveLocation(116.4109, 39.9148).getAddrStr());
		assertEquals("Wangfujing Street", location.getLocalLocationInfo(1).getAddrStr());
	}

	@Test
	public void friendsAfterFollow() {
		UserService users = new UserServiceImpl(context());
		assertEquals(1, users.getUserFriendList(1, 1, 20, false).size());
		assertEquals(2, users.getUserFanList(1, 1, 20).size());
		assertEquals("carol", users.getRecommendUser(1, 1, 20, false).get(0).getNickname());
		// null means success; an unknown user answers not_found.
		assertNull(users.followUser(3));
		List<UserInfoModel> friends = users.getUserFriendList(1, 1, 20, false);
		assertEquals(2, friends.size());
		assertEquals(1, friends.get(1).getIsFollow());
		assertFalse("carol".equals(users.getRecommendUser(1, 1, 20, false).get(0).getNickname()));
		// Unfollowing restores the friend list the other tests start from.
		assertNull(users.unfollowUser(3));
		assertEquals(1, users.getUserFriendList(1, 1, 20, false).size());
		assertEquals("not_found", users.followUser(99));
	}
}
