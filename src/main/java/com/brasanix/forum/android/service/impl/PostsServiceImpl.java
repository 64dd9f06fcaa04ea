/*
 * Implements PostsService on BaseServiceImpl. Each query becomes a named server action with its
 * parameters as name, value pairs, and getList or toList parses the answer into topics, posts or
 * notices. Board topic lists and nearby topics keep their page-1 answer under a key for later
 * local reads; the other lists always come from the network. createPublishTopicJson turns the
 * composer's marked-up text into the content JSON that replyTopic then sends through perform.
 */
package com.brasanix.forum.android.service.impl;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

import com.brasanix.forum.android.model.AnnoModel;
import com.brasanix.forum.android.model.PostsModel;
import com.brasanix.forum.android.model.PostsNoticeModel;
import com.brasanix.forum.android.model.TopicModel;
import com.brasanix.forum.android.model.UploadPicModel;
import com.brasanix.forum.android.model.UserInfoModel;
import com.brasanix.forum.android.service.PostsService;
import com.brasanix.forum.android.util.StringUtil;

public class PostsServiceImpl extends BaseServiceImpl implements PostsService {

	public PostsServiceImpl(Context context) {
		super(context);
	}

	/**
	 * The three-argument board lists never read a kept copy, but they still keep page 1 under the
	 * same key that the isLocal forms read.
	 */
	public List<TopicModel> getTopicList(long boardId, int page, int pageSize) {
		return getBoardTopics("new", boardId, page, pageSize, false);
	}

	public List<TopicModel> getEssenceTopicList(long boardId, int page, int pageSize) {
		return getBoardTopics("essence", boardId, page, pageSize, false);
	}

	public List<TopicModel> getHotTopicList(long boardId, int page, int pageSize) {
		return getBoardTopics("hot", boardId, page, pageSize, false);
	}

	public List<TopicModel> getPostTimeTopicList(long boardId, int page, int pageSize) {
		return getBoardTopics("time", boardId, page, pageSize, false);
	}

	/**
	 * With isLocal true, returns the kept copy when there is one, marked with hasNext -1;
	 * otherwise returns the network answer.
	 */
	public List<TopicModel> getHotTopicList(long boardId, int page, int pageSize, boolean isLocal) {
		return getBoardTopics("hot", boardId, page, pageSize, isLocal);
	}

	public List<TopicModel> getPostTimeTopicList(long boardId, int page, int pageSize, boolean isLocal) {
		return getBoardTopics("time", boardId, page, pageSize, isLocal);
	}

	/** The board's announcements come first on page 1; with isLocal the kept copy when there is one. */
	private List<TopicModel> getBoardTopics(String sort, long boardId, int page, int pageSize, boolean isLocal) {
		// Example: sort "hot" on board 12 keeps its page 1 under "topics_hot_12", so each sort and
		// board has its own copy.
		return getList(TopicModel.class, isLocal, "topics_" + sort + "_" + boardId, page, "topics",
				"sort", sort, "boardId", boardId, "page", page, "pageSize", pageSize);
	}

	public List<TopicModel> getLocalSurroundTopic() {
		// Returns only the kept copy: null when nothing has been kept, and never a network call.
		return getSavedList(TopicModel.class, "surround_topics");
	}

	public List<TopicModel> getNetSurroundTopic(double longitude, double latitude, int radius, int page, int pageSize) {
		// One key serves every position and radius, so the kept copy is the page 1 of whichever
		// nearby search ran last.
		return getList(TopicModel.class, false, "surround_topics", page, "nearTopics", "lng", longitude,
				"lat", latitude, "radius", radius, "page", page, "pageSize", pageSize);
	}

	public List<TopicModel> getUserTopicList(long userId, int page, int pageSize) {
		// No save key, so user topics and replies are never kept.
		return getList(TopicModel.class, null, "userTopics", "userId", userId, "page", page, "pageSize", pageSize);
	}

	public List<TopicModel> getUserReplyList(long userId, int page, int pageSize) {
		return getList(TopicModel.class, null, "userReplies", "userId", userId, "page", page, "pageSize", pageSize);
	}

	/** boardId 0 searches all boards; the searching user goes as the signed-in user. */
	public List<TopicModel> searchTopicList(long userId, long boardId, String keyword, int page, int pageSize) {
		return getList(TopicModel.class, null, "search", "boardId", boardId, "keyword", keyword,
				"page", page, "pageSize", pageSize);
	}

	public AnnoModel getAnnoDetail(long announceId) {
		// toList routes AnnoModel through toTopic. An unreachable server or an unparseable answer
		// gives null; an error answer gives a model carrying the error code.
		List<AnnoModel> list = toList(AnnoModel.class, request("anno", "annoId", announceId));
		return list == null ? null : list.get(0);
	}

	public List<PostsModel> getPosts(long boardId, long topicId, int page, int pageSize) {
		// Sends order "asc"; getPostsByDesc differs only in sending "desc".
		return getPosts(boardId, topicId, "asc", 0, page, pageSize);
	}

	public List<PostsModel> getPostsByDesc(long boardId, long topicId, int page, int pageSize) {
		return getPosts(boardId, topicId, "desc", 0, page, pageSize);
	}

	public List<PostsModel> getUserPosts(long boardId, long topicId, long userId, int page, int pageSize) {
		// Same as getPosts, with the author filter set to userId.
		return getPosts(boardId, topicId, "asc", userId, page, pageSize);
	}

	/** authorId 0 keeps every reply, else only that user's. */
	private List<PostsModel> getPosts(long boardId, long topicId, String order, long authorId, int page, int pageSize) {
		return getList(PostsModel.class, null, "posts", "boardId", boardId, "topicId", topicId, "order", order,
				"authorId", authorId, "page", page, "pageSize", pageSize);
	}

	/** The signed-in user's @ notices, newest first. */
	public List<PostsNoticeModel> getAtPostsNoticeList(int page, int pageSize, long lastTime) {
		// Sends kind "at" with the signed-in user's id. getPostsNoticeList instead sends kind
		// "reply" for the given user.
		return getList(PostsNoticeModel.class, null, "notices", "kind", "at", "userId",
				sharedPreferencesDB.getUserId(), "page", page, "pageSize", pageSize);
	}

	public List<PostsNoticeModel> getPostsNoticeList(long userId, int page, int pageSize, long lastTime) {
		return getList(PostsNoticeModel.class, null, "notices", "kind", "reply", "userId", userId,
				"page", page, "pageSize", pageSize);
	}

	/**
	 * The reply body: {"content":[items], "mentions":[{userId, nickname}], "pics":[paths]}. Each
	 * splitChar + tagImg + path + splitChar marker becomes an image item (type 1), the text around
	 * it text items (type 0), and the voice a type 5 item with its time in seconds.
	 */
	public String createPublishTopicJson(String content, String splitChar, String tagImg,
			List<UserInfoModel> mentionedFriends, String audioPath, int audioTime, List<UploadPicModel> uploadPicList) {
		try {
			JSONArray items = new JSONArray();
			// Both marker parts are quoted so their characters have no regex meaning. The lazy
			// group stops at the first closing splitChar, so two markers in a row give two images.
			// Example: splitChar "|", tagImg "img:" and content "hi|img:a.jpg|bye" give the items
			// text "hi", image "a.jpg", text "bye".
			Matcher m = Pattern.compile(Pattern.quote(splitChar + tagImg) + "(.*?)" + Pattern.quote(splitChar)).matcher(content);
			int start = 0;
			while (m.find()) {
				addItem(items, 0, content.substring(start, m.start()));
				addItem(items, 1, m.group(1));
				start = m.end();
			}
			// Adds the text after the last marker, or the whole content when there is no marker.
			addItem(items, 0, content.substring(start));
			if (!StringUtil.isEmpty(audioPath)) {
				// The voice item always comes after every text and image item.
				items.put(new JSONObject().put("type", 5).put("infor", audioPath).put("time", audioTime));
			}
			JSONArray mentions = new JSONArray();
			// A null mentions or picture list gives an empty array rather than failing.
			for (int i = 0; mentionedFriends != null && i < mentionedFriends.size(); i++) {
				UserInfoModel user = mentionedFriends.get(i);
				mentions.put(new JSONObject().put("userId", user.getUserId()).put("nickname", user.getNickname()));
			}
			JSONArray pics = new JSONArray();
			for (int i = 0; uploadPicList != null && i < uploadPicList.size(); i++) {
				pics.put(uploadPicList.get(i).getUploadPath());
			}
			return new JSONObject().put("content", items).put("mentions", mentions).put("pics", pics).toString();
		} catch (JSONException e) {
			return null;
		}
	}

	private void addItem(JSONArray items, int type, String infor) throws JSONException {
		// Skips empty text, so a marker at the start or end, or two markers back to back, adds no
		// empty text item.
		if (infor.length() > 0) {
			items.put(new JSONObject().put("type", type).put("infor", infor));
		}
	}

	/** null on success, else the error code. The location goes only when requireLocation is 1. */
	public String replyTopic(long boardId, long topicId, String contentJson, String title, long toReplyId,
			boolean isQuoteTopic, long pageFrom, double longitude, double latitude, String location,
			int requireLocation, int visible) {
		// perform also returns the connection-fail text when the server is unreachable and
		// "bad_request" for a non-JSON answer. When requireLocation is not 1, the location still
		// goes, as an empty value.
		return perform("reply", "boardId", boardId, "topicId", topicId, "content", contentJson,
				"toReplyId", toReplyId, "location", requireLocation == 1 ? location : "", "visible", visible);
	}

	public String uploadAudio(String audioFile) {
		// Both uploads share BaseServiceImpl.upload, which returns the server's stored path, or
		// null on any failure.
		return upload(audioFile);
	}

	public String uploadImage(String imageFile) {
		return upload(imageFile);
	}
}
