/*
 * A topic as the forum server lists it, built by BaseServiceImpl.toTopic. An item with an annoId
 * becomes the AnnoModel subclass, with these same fields filled. In each list, the first element
 * also carries the BaseModel paging data, and the content items sit in topicContentList. picPath
 * is stored as sent and is not joined to baseUrl, which is kept in its own field.
 */
package com.brasanix.forum.android.model;

import java.util.List;

public class TopicModel extends BaseModel {

	private static final long serialVersionUID = 1L;
	private long topicId;
	private long boardId;
	private long userId;
	private String title;
	private String userNickName;
	private String picPath;
	/**
	 * The answer's top-level baseUrl, shared by every topic in one list. It is empty when the
	 * answer had none.
	 */
	private String baseUrl;
	/**
	 * Starts empty, and toTopic keeps it empty when the answer omits it, since optString returns
	 * an empty string for a missing key.
	 */
	private String location = "";
	private int hitCount;
	private int replieCount;
	private int top;
	private int essence;
	private int hot;
	private int type;
	private int status;
	/**
	 * toTopic sets 1 when the answer omits "visible". replyTopic sends the caller's value under
	 * the same name.
	 */
	private int visible;
	private int uploadType;
	/**
	 * toTopic sets -1 when the answer has no "distance", so an unknown distance differs from a
	 * distance of 0.
	 */
	private int distance;
	private long lastReplyDate;
	private long createDate;
	/**
	 * Never null after toTopic, because a missing array gives an empty list.
	 */
	private List<TopicContentModel> topicContentList;

	public long getTopicId() {
		return topicId;
	}

	public void setTopicId(long topicId) {
		this.topicId = topicId;
	}

	public long getBoardId() {
		return boardId;
	}

	public void setBoardId(long boardId) {
		this.boardId = boardId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUserNickName() {
		return userNickName;
	}

	public void setUserNickName(String userNickName) {
		this.userNickName = userNickName;
	}

	public String getPicPath() {
		return picPath;
	}

	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getHitCount() {
		return hitCount;
	}

	public void setHitCount(int hitCount) {
		this.hitCount = hitCount;
	}

	public int getReplieCount() {
		return replieCount;
	}

	public void setReplieCount(int replieCount) {
		this.replieCount = replieCount;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int getEssence() {
		return essence;
	}

	public void setEssence(int essence) {
		this.essence = essence;
	}

	public int getHot() {
		return hot;
	}

	public void setHot(int hot) {
		this.hot = hot;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getVisible() {
		return visible;
	}

	public void setVisible(int visible) {
		this.visible = visible;
	}

	public int getUploadType() {
		return uploadType;
	}

	public void setUploadType(int uploadType) {
		this.uploadType = uploadType;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public long getLastReplyDate() {
		return lastReplyDate;
	}

	public void setLastReplyDate(long lastReplyDate) {
		this.lastReplyDate = lastReplyDate;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public List<TopicContentModel> getTopicContentList() {
		return topicContentList;
	}

	public void setTopicContentList(List<TopicContentModel> topicContentList) {
		this.topicContentList = topicContentList;
	}
}
