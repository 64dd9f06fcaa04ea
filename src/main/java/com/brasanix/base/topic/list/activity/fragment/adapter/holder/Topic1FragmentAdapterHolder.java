/*
 * A plain holder with a getter and setter for each view of a topic row; it has no logic. Each
 * field starts null and is filled only by its setter, so the code that inflates a row must set
 * every view it later reads. The getters return the stored references, so changes made through
 * them appear in the row itself.
 */
package com.brasanix.base.topic.list.activity.fragment.adapter.holder;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasanix.ad.android.ui.widget.AdView;

/**
 * Holds the views of one topic list row (see TopicList1FragmentAdapter).
 */
public class Topic1FragmentAdapterHolder {

	/**
	 * adView and topAdview are separate slots; setting one leaves the other as it was.
	 */
	private AdView adView;
	private AdView topAdview;
	private ImageView previewImage;
	private ImageView topicVoiceImg;
	private TextView topicTitleText;
	private TextView topicLastUpdateTimeText;
	private TextView topicPublishUserText;
	private TextView topicReplyHitText;
	private TextView topicCommentsText;
	/**
	 * dingImg and jingImg are independent; each is read back only through its own getter.
	 */
	private ImageView dingImg;
	private ImageView jingImg;
	/**
	 * locationBox and locationText are stored apart, so each must be set on its own.
	 */
	private LinearLayout locationBox;
	private TextView locationText;

	/**
	 * Returns null when setAdView was never called.
	 */
	public AdView getAdView() {
		return adView;
	}

	public void setAdView(AdView adView) {
		this.adView = adView;
	}

	public AdView getTopAdview() {
		return topAdview;
	}

	public void setTopAdview(AdView topAdview) {
		this.topAdview = topAdview;
	}

	public ImageView getPreviewImage() {
		return previewImage;
	}

	public void setPreviewImage(ImageView previewImage) {
		this.previewImage = previewImage;
	}

	public ImageView getTopicVoiceImg() {
		return topicVoiceImg;
	}

	public void setTopicVoiceImg(ImageView topicVoiceImg) {
		this.topicVoiceImg = topicVoiceImg;
	}

	public TextView getTopicTitleText() {
		return topicTitleText;
	}

	public void setTopicTitleText(TextView topicTitleText) {
		this.topicTitleText = topicTitleText;
	}

	public TextView getTopicLastUpdateTimeText() {
		return topicLastUpdateTimeText;
	}

	public void setTopicLastUpdateTimeText(TextView topicLastUpdateTimeText) {
		this.topicLastUpdateTimeText = topicLastUpdateTimeText;
	}

	public TextView getTopicPublishUserText() {
		return topicPublishUserText;
	}

	public void setTopicPublishUserText(TextView topicPublishUserText) {
		this.topicPublishUserText = topicPublishUserText;
	}

	public TextView getTopicReplyHitText() {
		return topicReplyHitText;
	}

	public void setTopicReplyHitText(TextView topicReplyHitText) {
		this.topicReplyHitText = topicReplyHitText;
	}

	public TextView getTopicCommentsText() {
		return topicCommentsText;
	}

	public void setTopicCommentsText(TextView topicCommentsText) {
		this.topicCommentsText = topicCommentsText;
	}

	public ImageView getDingImg() {
		return dingImg;
	}

	public void setDingImg(ImageView dingImg) {
		this.dingImg = dingImg;
	}

	public ImageView getJingImg() {
		return jingImg;
	}

	public void setJingImg(ImageView jingImg) {
		this.jingImg = jingImg;
	}

	public LinearLayout getLocationBox() {
		return locationBox;
	}

	public void setLocationBox(LinearLayout locationBox) {
		this.locationBox = locationBox;
	}

	public TextView getLocationText() {
		return locationText;
	}

	public void setLocationText(TextView locationText) {
		this.locationText = locationText;
	}
}
