/*
 * Drives a PullToRefreshListView that shows a three-item adapter laid out at 480x800 inside a
 * plain activity. One listener records each top refresh together with whether it came from a hand
 * pull, and the other counts bottom refreshes. Measure and layout are called directly through
 * layout(), and the tests run it again after footer changes that need it.
 */
package com.brasanix.base.activity.widget.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {

	private PullToRefreshListView list;
	private List<Boolean> refreshes = new ArrayList<Boolean>();
	private int bottomCalls = 0;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new PullToRefreshListView(activity, null);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b", "c" }));
		activity.setContentView(list);
		list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				refreshes.add(list.isHand());
			}
		});
		list.setOnBottomRefreshListener(new PullToRefreshListView.OnBottomRefreshListener() {
			public void onRefresh() {
				bottomCalls++;
			}
		});
		layout();
	}

	private void layout() {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	private void touch(int action, float y) {
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
	}

	private TextView footerText() {
		return (TextView) ((ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list)).getChildAt(0);
	}

	@Test
	public void refreshByCodeAndByHand() {
		// Three items and two extra rows, the last of which is the footer, give a count of 5.
		assertEquals(5, list.getCount());
		// A refresh shown without the listener never calls it; onRefresh calls it with isHand
		// false.
		list.onRefreshWithOutListener();
		list.onRefreshComplete();
		assertTrue(refreshes.isEmpty());

		list.onRefresh();
		assertEquals(1, refreshes.size());
		assertFalse(refreshes.get(0));
		list.onRefreshComplete();

		// Pressing at y 10, dragging to 300 and releasing counts as a hand refresh and is recorded
		// as true.
		touch(MotionEvent.ACTION_DOWN, 10);
		touch(MotionEvent.ACTION_MOVE, 150);
		touch(MotionEvent.ACTION_MOVE, 300);
		touch(MotionEvent.ACTION_UP, 300);
		assertEquals(2, refreshes.size());
		assertTrue(refreshes.get(1));
	}

	@Test
	public void footerStates() {
		// With a message, the footer shows that text and does not ask for more.
		list.onBottomRefreshComplete(3, "Last update: now");
		layout();
		assertEquals(View.VISIBLE, footerText().getVisibility());
		assertEquals("Last update: now", footerText().getText().toString());
		assertEquals(0, bottomCalls);

		// Without a message, the footer text is hidden.
		list.onBottomRefreshComplete(3);
		assertEquals(View.GONE, footerText().getVisibility());

		// With 0, the following layouts ask for more only once, not once per layout.
		list.onBottomRefreshComplete(0);
		layout();
		layout();
		assertEquals(1, bottomCalls);

		// With 5, layout does not ask for more, but a click on the footer does; a second click
		// before the load completes does nothing.
		list.onBottomRefreshComplete(5);
		layout();
		assertEquals(1, bottomCalls);
		footerText().performClick();
		assertEquals(2, bottomCalls);
		footerText().performClick();
		assertEquals(2, bottomCalls);
	}
}
