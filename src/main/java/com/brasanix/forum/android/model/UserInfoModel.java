/*
 * A forum user as the server lists them, built by BaseServiceImpl.toUser. It is passed to
 * ActivityObservable.updateUserInfo, and createPublishTopicJson reads its userId and nickname when
 * listing mentions. toUser leaves platformId and blackStatus at 0.
 */
package com.brasanix.forum.android.model;

public class UserInfoModel extends BaseModel {

	private static final long serialVersionUID = 1L;
	private long userId;
	private String nickname;
	/**
	 * Holds the full address: toUser joins the answer's baseUrl to the icon, or stores empty when
	 * none was sent.
	 */
	private String icon;
	private String location;
	private String signature;
	private int platformId;
	private int isFollow;
	private int blackStatus;
	/**
	 * toUser sets -1 when the answer had no distance.
	 */
	private int distance;

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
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

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public int getPlatformId() {
		return platformId;
	}

	public void setPlatformId(int platformId) {
		this.platformId = platformId;
	}

	public int getIsFollow() {
		return isFollow;
	}

	public void setIsFollow(int isFollow) {
		this.isFollow = isFollow;
	}

	public int getBlackStatus() {
		return blackStatus;
	}

	public void setBlackStatus(int blackStatus) {
		this.blackStatus = blackStatus;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}
}
