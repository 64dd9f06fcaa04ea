/*
 * Shows each string of the list as one row of the platform's simple_list_item_1 layout. setPoi
 * only swaps the list, so the caller must call notifyDataSetChanged for the rows to follow.
 */
package com.brasanix.base.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The names of the places near the location, one row each.
 */
public class PoiAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<String> poi;

	public PoiAdapter(Context context, List<String> poi) {
		this.inflater = LayoutInflater.from(context);
		this.poi = poi;
	}

	public void setPoi(List<String> poi) {
		this.poi = poi;
	}

	@Override
	public int getCount() {
		return poi.size();
	}

	@Override
	public Object getItem(int position) {
		return poi.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText(poi.get(position));
		return convertView;
	}
}
