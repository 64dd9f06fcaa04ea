/*
 * A reply notice: ids of the reminder, topic, board, reply post and user, the reply nickname and
 * icon fields, and the reply time. The reply text comes both as one string and as a list of
 * content items, along with the quoted text. It adds no logic beyond isHasNext over the paging
 * field it inherits.
 */
package com.brasanix.forum.android.model;

import java.util.List;

public class PostsNoticeModel extends BaseModel {

	private static final long serialVersionUID = 1L;
	private long replyRemindId;
	private long topicId;
	private long boardId;
	private long replyPostsId;
	private long userId;
	/**
	 * A long time value, 0 until set.
	 */
	private long replyDate;
	private String replyNickName;
	private String icon;
	private String iconUrl;
	/**
	 * replyContent holds text as one string, while replyContentList holds TopicContentModel items,
	 * the type the posts adapter draws.
	 */
	private String replyContent;
	private String quoteContent;
	private List<TopicContentModel> replyContentList;

	public long getReplyRemindId() {
		return replyRemindId;
	}

	public void setReplyRemindId(long replyRemindId) {
		this.replyRemindId = replyRemindId;
	}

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

	public long getReplyPostsId() {
		return replyPostsId;
	}

	public void setReplyPostsId(long replyPostsId) {
		this.replyPostsId = replyPostsId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getReplyDate() {
		return replyDate;
	}

	public void setReplyDate(long replyDate) {
		this.replyDate = replyDate;
	}

	public String getReplyNickName() {
		return replyNickName;
	}

	public void setReplyNickName(String replyNickName) {
		this.replyNickName = replyNickName;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getReplyContent() {
		return replyContent;
	}

	public void setReplyContent(String replyContent) {
		this.replyContent = replyContent;
	}

	public String getQuoteContent() {
		return quoteContent;
	}

	public void setQuoteContent(String quoteContent) {
		this.quoteContent = quoteContent;
	}

	public List<TopicContentModel> getReplyContentList() {
		return replyContentList;
	}

	public void setReplyContentList(List<TopicContentModel> replyContentList) {
		this.replyContentList = replyContentList;
	}

	/**
	 * True only for hasNext 1; 0 (no more pages) and -1 (a saved copy) both give false.
	 */
	public boolean isHasNext() {
		return getHasNext() == 1;
	}
}
