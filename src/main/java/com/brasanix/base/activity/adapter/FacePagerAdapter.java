/*
 * Each map in the list becomes one page, a GridView built when the pager asks for that position.
 * The page view is also the object handed back to the pager, so isViewFromObject compares by
 * identity and destroyItem removes that same view. A face's tag and drawable id are paired by
 * their position in the map's iteration order.
 */
package com.brasanix.base.activity.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One page per face map of the list: a grid of the faces; a tap hands the face's tag and a
 * bounded drawable to the listener.
 */
public class FacePagerAdapter extends PagerAdapter {

	private Context context;
	private List<LinkedHashMap> faceList;
	private OnFaceImageClickListener onFaceImageClickListener;

	public FacePagerAdapter(Context context, List<LinkedHashMap> faceList) {
		this.context = context;
		this.faceList = faceList;
	}

	public void setOnFaceImageClickListener(OnFaceImageClickListener onFaceImageClickListener) {
		this.onFaceImageClickListener = onFaceImageClickListener;
	}

	@Override
	public int getCount() {
		return faceList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// keySet and values of a LinkedHashMap iterate in the same insertion order, so index i of
		// both lists names the same face.
		final List<String> tags = new ArrayList<String>(faceList.get(position).keySet());
		final List<Integer> drawableIds = new ArrayList<Integer>(faceList.get(position).values());

		GridView gridView = new GridView(context);
		// All faces of a page sit in one row: a map of 7 faces gives 7 columns.
		gridView.setNumColumns(tags.size());
		gridView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return tags.size();
			}

			@Override
			public Object getItem(int position) {
				return tags.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Only views from this adapter are recycled here, so the cast to ImageView holds.
				ImageView imageView = convertView == null ? new ImageView(context) : (ImageView) convertView;
				imageView.setImageResource(drawableIds.get(position));
				return imageView;
			}
		});
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (onFaceImageClickListener != null) {
					// A drawable loaded from resources has no bounds yet. Setting them to its
					// intrinsic size lets the listener draw it at once, for instance in a span.
					Drawable drawable = context.getResources().getDrawable(drawableIds.get(position));
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					onFaceImageClickListener.onFaceImageClick(tags.get(position), drawable);
				}
			}
		});
		container.addView(gridView);
		// This view is the key object the pager later passes to isViewFromObject and destroyItem.
		return gridView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	public interface OnFaceImageClickListener {
		void onFaceImageClick(String tag, Drawable drawable);
	}
}
