/*
 * One reply in a topic's post list. BaseServiceImpl.toPosts fills it from the answer's "reply"
 * object, and PostsModel holds it. Its icon arrives already joined to the answer's baseUrl, or
 * empty when the server sent none.
 */
package com.brasanix.forum.android.model;

import java.util.List;

public class ReplyModel extends BaseModel {

	private static final long serialVersionUID = 1L;
	private long replyPostsId;
	private long replyUserId;
	private long postsDate;
	private String userNickName;
	private String icon;
	private String location;
	private int floor;
	/**
	 * toContent builds this list, so it is an empty list rather than null when the reply has no
	 * content items. Voice items in it carry a SoundModel.
	 */
	private List<TopicContentModel> replyContentList;

	public long getReplyPostsId() {
		return replyPostsId;
	}

	public void setReplyPostsId(long replyPostsId) {
		this.replyPostsId = replyPostsId;
	}

	public long getReplyUserId() {
		return replyUserId;
	}

	public void setReplyUserId(long replyUserId) {
		this.replyUserId = replyUserId;
	}

	public long getPostsDate() {
		return postsDate;
	}

	public void setPostsDate(long postsDate) {
		this.postsDate = postsDate;
	}

	public String getUserNickName() {
		return userNickName;
	}

	public void setUserNickName(String userNickName) {
		this.userNickName = userNickName;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getFloor() {
		return floor;
	}

	public void setFloor(int floor) {
		this.floor = floor;
	}

	public List<TopicContentModel> getReplyContentList() {
		return replyContentList;
	}

	public void setReplyContentList(List<TopicContentModel> replyContentList) {
		this.replyContentList = replyContentList;
	}
}
