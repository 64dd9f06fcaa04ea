/*
 * A picture chosen for a post. createPublishTopicJson puts each picture's uploadPath into the
 * "pics" array of the reply body.
 */
package com.brasanix.forum.android.model;

public class UploadPicModel extends BaseModel {

	private static final long serialVersionUID = 1L;
	private String uploadPath;
	private String changePath;

	public String getUploadPath() {
		return uploadPath;
	}

	public void setUploadPath(String uploadPath) {
		this.uploadPath = uploadPath;
	}

	public String getChangePath() {
		return changePath;
	}

	public void setChangePath(String changePath) {
		this.changePath = changePath;
	}
}
