package com.brasanix.base.activity.utils;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MCTouchUtil {

	/**
	 * Widens the view's touch area by px on each side, once its parent has laid it out. Several
	 * views in one parent each keep their widened area.
	 */
	public static void createTouchDelegate(final View view, final int px) {
		final View parent = (View) view.getParent();
		parent.post(new Runnable() {
			@Override
			public void run() {
				Rect rect = new Rect();
				view.getHitRect(rect);
				rect.inset(-px, -px);
				MultiTouchDelegate multi;
				if (parent.getTouchDelegate() instanceof MultiTouchDelegate) {
					multi = (MultiTouchDelegate) parent.getTouchDelegate();
				} else {
					multi = new MultiTouchDelegate(parent);
					parent.setTouchDelegate(multi);
				}
				multi.delegates.add(new TouchDelegate(rect, view));
			}
		});
	}

	/** A parent holds one TouchDelegate; this one passes the touch to each widened view's own. */
	private static class MultiTouchDelegate extends TouchDelegate {

		private List<TouchDelegate> delegates = new ArrayList<TouchDelegate>();

		MultiTouchDelegate(View parent) {
			super(new Rect(), parent);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			for (TouchDelegate delegate : delegates) {
				if (delegate.onTouchEvent(event)) {
					return true;
				}
			}
			return false;
		}
	}
}
