/*
 * Checks small shared helpers under Robolectric: turning error codes into messages, the app-wide
 * activity observable, and string-resource placeholders used for relative times. The observer test
 * registers three recorders on the shared observable and removes them all at the end, so the
 * shared instance is left with none of them.
 */
package com.brasanix.base.activity.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.brasanix.forum.android.model.UserInfoModel;
import com.brasanix.forum.android.observer.ActivityObservable;
import com.brasanix.forum.android.observer.ActivityObserver;
import com.brasanix.forum.android.observer.ObserverHelper;
import com.brasanix.forum.android.util.MCResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

	private Application app = RuntimeEnvironment.getApplication();

	@Test
	public void errorCodeBecomesMessageAndUnknownCodeStays() {
		assertEquals("It no longer exists", MCForumErrorUtil.convertErrorCode(app, "not_found"));
		// A code with no matching message comes back unchanged.
		assertEquals("no_such_code", MCForumErrorUtil.convertErrorCode(app, "no_such_code"));
	}

	@Test
	public void observableReachesEveryRegisteredObserverOnly() {
		final List<String> calls = new ArrayList<String>();
		ActivityObservable observable = ObserverHelper.getInstance().getActivityObservable();
		ActivityObserver a = recorder("a", calls), b = recorder("b", calls), c = recorder("c", calls);
		observable.registerObserver(a);
		observable.registerObserver(b);
		observable.registerObserver(c);
		// b is removed before any update, so only a and c record. The expected list also fixes the
		// order: each update reaches a and then c before the next update starts.
		observable.unregisterObserver(b);
		UserInfoModel user = new UserInfoModel();
		user.setUserId(7);
		observable.updateMsgNum(app, 1, 3, 7);
		observable.updateUserInfo(user);
		observable.unregisterObserver(a);
		observable.unregisterObserver(c);
		assertEquals(Arrays.asList("a msg 1 3 7", "c msg 1 3 7", "a user 7", "c user 7"), calls);
	}

	@Test
	public void stringBundleFillsPlaceholder() {
		MCResource resource = MCResource.getInstance(app);
		assertEquals("5 min ago", MCStringBundleUtil.resolveString(
				resource.getStringId("mc_forum_minutes_ago"), "5", app));
		// A time 5 minutes and 1 second in the past renders the same as the minutes-ago string
		// resolved with "5", so the extra second does not show.
		assertEquals("5 min ago", MCDateUtil.convertTime(app,
				System.currentTimeMillis() - 5 * 60 * 1000L - 1000, resource));
	}

	/**
	 * Each recorder prefixes its entries with its own name, so the shared list shows which
	 * observer received which call.
	 */
	private static ActivityObserver recorder(final String name, final List<String> calls) {
		return new ActivityObserver() {
			@Override
			public void updateMsgNum(Context context, int type, int num, long userId) {
				calls.add(name + " msg " + type + " " + num + " " + userId);
			}

			@Override
			public void updateUserInfo(UserInfoModel userInfoModel) {
				calls.add(name + " user " + userInfoModel.getUserId());
			}
		};
	}
}
