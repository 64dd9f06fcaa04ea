package com.brasanix.base.activity.view;

import android.content.Context;
import android.widget.RadioButton;

/**
 * Makes the radio buttons of the reply visibility choice.
 */
public class MCSetVisibleView {

	private Context context;

	public MCSetVisibleView(Context context) {
		this.context = context;
	}

	public RadioButton create(String text, int id) {
		RadioButton radioButton = new RadioButton(context);
		radioButton.setText(text);
		radioButton.setId(id);
		return radioButton;
	}
}
