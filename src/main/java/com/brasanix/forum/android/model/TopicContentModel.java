/*
 * One item of a topic's or reply's content list. toContent reads each item's type and infor and
 * stamps the item with the list's baseUrl. Only type 5 items get a SoundModel; the rest keep it
 * null.
 */
package com.brasanix.forum.android.model;

public class TopicContentModel extends BaseModel {

	private static final long serialVersionUID = 1L;
	private int type;
	private String infor;
	private String baseUrl;
	private SoundModel soundModel;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getInfor() {
		return infor;
	}

	public void setInfor(String infor) {
		this.infor = infor;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public SoundModel getSoundModel() {
		return soundModel;
	}

	public void setSoundModel(SoundModel soundModel) {
		this.soundModel = soundModel;
	}
}
