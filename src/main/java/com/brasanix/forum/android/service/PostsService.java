/*
 * Everything topic- and post-related the app asks the forum server for: board topic lists by sort,
 * nearby topics, a user's topics and replies, search, announcement detail, a topic's posts,
 * notices, building and sending a reply, and media uploads. PostsServiceImpl implements it on
 * BaseServiceImpl's request helpers.
 */
package com.brasanix.forum.android.service;

import java.util.List;

import com.brasanix.forum.android.model.AnnoModel;
import com.brasanix.forum.android.model.PostsModel;
import com.brasanix.forum.android.model.PostsNoticeModel;
import com.brasanix.forum.android.model.TopicModel;
import com.brasanix.forum.android.model.UploadPicModel;
import com.brasanix.forum.android.model.UserInfoModel;

public interface PostsService {

	List<TopicModel> getTopicList(long boardId, int page, int pageSize);

	List<TopicModel> getEssenceTopicList(long boardId, int page, int pageSize);

	List<TopicModel> getHotTopicList(long boardId, int page, int pageSize);

	List<TopicModel> getPostTimeTopicList(long boardId, int page, int pageSize);

	/**
	 * With isLocal true, the copy kept from an earlier page-1 fetch is returned when one exists,
	 * instead of asking the network.
	 */
	List<TopicModel> getHotTopicList(long boardId, int page, int pageSize, boolean isLocal);

	List<TopicModel> getPostTimeTopicList(long boardId, int page, int pageSize, boolean isLocal);

	/**
	 * Reads only the copy kept by a page-1 getNetSurroundTopic call and never contacts the server.
	 */
	List<TopicModel> getLocalSurroundTopic();

	List<TopicModel> getNetSurroundTopic(double longitude, double latitude, int radius, int page, int pageSize);

	List<TopicModel> getUserTopicList(long userId, int page, int pageSize);

	List<TopicModel> getUserReplyList(long userId, int page, int pageSize);

	List<TopicModel> searchTopicList(long userId, long boardId, String keyword, int page, int pageSize);

	AnnoModel getAnnoDetail(long announceId);

	List<PostsModel> getPosts(long boardId, long topicId, int page, int pageSize);

	List<PostsModel> getPostsByDesc(long boardId, long topicId, int page, int pageSize);

	List<PostsModel> getUserPosts(long boardId, long topicId, long userId, int page, int pageSize);

	List<PostsNoticeModel> getAtPostsNoticeList(int page, int pageSize, long lastTime);

	List<PostsNoticeModel> getPostsNoticeList(long userId, int page, int pageSize, long lastTime);

	/**
	 * Builds the JSON body that replyTopic then sends as contentJson. Returns null if the JSON
	 * can't be built.
	 */
	String createPublishTopicJson(String content, String splitChar, String tagImg,
			List<UserInfoModel> mentionedFriends, String audioPath, int audioTime, List<UploadPicModel> uploadPicList);

	String replyTopic(long boardId, long topicId, String contentJson, String title, long toReplyId,
			boolean isQuoteTopic, long pageFrom, double longitude, double latitude, String location,
			int requireLocation, int visible);

	String uploadAudio(String audioFile);

	String uploadImage(String imageFile);
}
