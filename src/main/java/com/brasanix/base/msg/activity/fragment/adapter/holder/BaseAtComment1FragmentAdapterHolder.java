/*
 * Carries references to the views of one list row: an ad slot above and below, the sender's icon,
 * name and time, the content text and its container, a quoted text, and two buttons. Every field
 * is private and is read or written only through its own getter and setter, and nothing here
 * inflates, binds or clears the views.
 */
package com.brasanix.base.msg.activity.fragment.adapter.holder;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasanix.ad.android.ui.widget.AdView;

public class BaseAtComment1FragmentAdapterHolder {
	
	private AdView adTop;
	private AdView adBottom;
	private ImageView icon;
	private TextView userName;
	private TextView time;
	private TextView contentText;
	private LinearLayout contentLayout;
	
	/**
	 * The quote text and the two buttons form a second group after the header and content views.
	 * Like every field, they stay null until their setter is called.
	 */
	private TextView quoteText;
	private Button checkBtn;
	private Button replyBtn;
	
	public AdView getAdTop() {
		return adTop;
	}
	public void setAdTop(AdView adTop) {
		this.adTop = adTop;
	}
	public AdView getAdBottom() {
		return adBottom;
	}
	public void setAdBottom(AdView adBottom) {
		this.adBottom = adBottom;
	}
	public ImageView getIcon() {
		return icon;
	}
	public void setIcon(ImageView icon) {
		this.icon = icon;
	}
	public TextView getUserName() {
		return userName;
	}
	public void setUserName(TextView userName) {
		this.userName = userName;
	}
	public TextView getTime() {
		return time;
	}
	public void setTime(TextView time) {
		this.time = time;
	}
	public TextView getContentText() {
		return contentText;
	}
	public void setContentText(TextView contentText) {
		this.contentText = contentText;
	}
	public LinearLayout getContentLayout() {
		return contentLayout;
	}
	public void setContentLayout(LinearLayout contentLayout) {
		this.contentLayout = contentLayout;
	}
	public TextView getQuoteText() {
		return quoteText;
	}
	public void setQuoteText(TextView quoteText) {
		this.quoteText = quoteText;
	}
	public Button getCheckBtn() {
		return checkBtn;
	}
	public void setCheckBtn(Button checkBtn) {
		this.checkBtn = checkBtn;
	}
	public Button getReplyBtn() {
		return replyBtn;
	}
	public void setReplyBtn(Button replyBtn) {
		this.replyBtn = replyBtn;
	}
}
