/*
 * Voice clip of a type 5 content item. toContent sets the path to the answer's baseUrl followed by
 * the item's infor, and the time from its "time" field.
 */
package com.brasanix.forum.android.model;

public class SoundModel extends BaseModel {

	private static final long serialVersionUID = 1L;
	private String soundPath;
	private long soundTime;

	public String getSoundPath() {
		return soundPath;
	}

	public void setSoundPath(String soundPath) {
		this.soundPath = soundPath;
	}

	public long getSoundTime() {
		return soundTime;
	}

	public void setSoundTime(long soundTime) {
		this.soundTime = soundTime;
	}
}
