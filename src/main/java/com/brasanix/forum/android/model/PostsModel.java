/*
 * One entry of a topic's posts. The opening post sets topic and a reply sets reply; the posts
 * adapter reads topic first and falls back to reply.
 */
package com.brasanix.forum.android.model;

public class PostsModel extends BaseModel {

	private static final long serialVersionUID = 1L;
	private TopicModel topic;
	private ReplyModel reply;

	public TopicModel getTopic() {
		return topic;
	}

	public void setTopic(TopicModel topic) {
		this.topic = topic;
	}

	public ReplyModel getReply() {
		return reply;
	}

	public void setReply(ReplyModel reply) {
		this.reply = reply;
	}
}
