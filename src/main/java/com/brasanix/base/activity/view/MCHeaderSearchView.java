package com.brasanix.base.activity.view;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brasanix.base.topic.list.activity.SearchTopicListFragmentActivity;
import com.brasanix.forum.android.util.MCResource;

/**
 * A search box (edit text and button) shown above a topic list; the button opens the search
 * screen with the typed keyword.
 */
public class MCHeaderSearchView extends LinearLayout {

	private EditText searchEdit;

	/** Paddings are in dp: left, top, right, bottom. */
	public MCHeaderSearchView(Context context, int left, int top, int right, int bottom, String bgDrawableName) {
		super(context);
		MCResource resource = MCResource.getInstance(context);
		float density = getResources().getDisplayMetrics().density;
		setPadding((int) (left * density), (int) (top * density), (int) (right * density), (int) (bottom * density));
		setBackgroundResource(resource.getDrawableId(bgDrawableName));
		setGravity(Gravity.CENTER_VERTICAL);

		searchEdit = new EditText(context);
		searchEdit.setSingleLine(true);
		searchEdit.setHint(resource.getString("mc_forum_header_search_hint"));
		addView(searchEdit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		Button searchBtn = new Button(context);
		searchBtn.setText(resource.getString("mc_forum_header_search"));
		searchBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), SearchTopicListFragmentActivity.class);
				intent.putExtra("keyword", searchEdit.getText().toString());
				getContext().startActivity(intent);
			}
		});
		addView(searchBtn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
}
