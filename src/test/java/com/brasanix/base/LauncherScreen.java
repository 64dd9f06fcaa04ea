/*
 * Builds the launcher activity through its full lifecycle, then dumps the visible view tree depth
 * first. Only text views are printed, with their class name and text, indented two spaces per
 * level of depth.
 */
package com.brasanix.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasanix.base.activity.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Opens the launcher and prints its screen; run by StartApp, not by surefire. */
@RunWith(RobolectricTestRunner.class)
public class LauncherScreen {

	@Test
	public void show() {
		LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		print(activity.getWindow().getDecorView(), 0);
	}

	private static void print(View v, int depth) {
		// A view that is not visible cuts off its whole subtree, because the recursion stops here.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			System.out.println("  ".repeat(depth) + v.getClass().getSimpleName() + " \"" + ((TextView) v).getText() + "\"");
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i), depth + 1);
			}
		}
	}
}
