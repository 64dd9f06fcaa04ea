/*
 * An announcement model: topic fields plus its own id, author, start time and content, which the
 * announcement screen shows. The error code that screen checks comes from a superclass.
 */
package com.brasanix.forum.android.model;

public class AnnoModel extends TopicModel {

	private static final long serialVersionUID = 1L;
	private long annoId;
	private String author;
	/**
	 * A long time value, 0 until set; the screen formats it with the yyyy-MM-dd pattern.
	 */
	private long annoStartDate;
	private String annoContent;

	public long getAnnoId() {
		return annoId;
	}

	public void setAnnoId(long annoId) {
		this.annoId = annoId;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public long getAnnoStartDate() {
		return annoStartDate;
	}

	public void setAnnoStartDate(long annoStartDate) {
		this.annoStartDate = annoStartDate;
	}

	public String getAnnoContent() {
		return annoContent;
	}

	public void setAnnoContent(String annoContent) {
		this.annoContent = annoContent;
	}
}
