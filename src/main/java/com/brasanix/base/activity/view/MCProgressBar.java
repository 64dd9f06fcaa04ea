package com.brasanix.base.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A spinning progress bar that the screens show while they wait and hide when done.
 */
public class MCProgressBar extends ProgressBar {

	public MCProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(GONE);
	}

	public void stop() {
		hide();
	}
}
