package com.brasanix.base.activity.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

/**
 * A ExpandableListView with a pull-to-refresh header row and a load-more footer row (see PullToRefreshHelper).
 */
public class PullToRefreshExpandableListView extends ExpandableListView {

	private OnRefreshListener onRefreshListener;
	private OnBottomRefreshListener onBottomRefreshListener;
	private PullToRefreshHelper helper;

	public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		helper = new PullToRefreshHelper(this) {
			void refresh() {
				onRefreshListener.onRefresh();
			}

			void bottomRefresh() {
				onBottomRefreshListener.onRefresh();
			}
		};
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		helper.onTouch(ev);
		return super.dispatchTouchEvent(ev);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setOnBottomRefreshListener(OnBottomRefreshListener onBottomRefreshListener) {
		this.onBottomRefreshListener = onBottomRefreshListener;
	}

	public void onRefresh() {
		helper.onRefresh(false, false);
	}

	public void onRefresh(boolean withoutListener) {
		helper.onRefresh(withoutListener, false);
	}

	public void onRefreshWithOutListener() {
		helper.onRefresh(true, false);
	}

	public void onRefreshComplete() {
		helper.onRefreshComplete();
	}

	public void onBottomRefreshComplete(int state) {
		helper.onBottomRefreshComplete(state, null);
	}

	public void onBottomRefreshComplete(int state, String text) {
		helper.onBottomRefreshComplete(state, text);
	}

	public boolean isHand() {
		return helper.isHand();
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnBottomRefreshListener {
		void onRefresh();
	}
}
