package com.brasanix.base.activity.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.brasanix.forum.android.model.LocationModel;
import com.brasanix.forum.android.model.UserInfoModel;
import com.brasanix.forum.android.observer.ActivityObservable;
import com.brasanix.forum.android.observer.ActivityObserver;
import com.brasanix.forum.android.observer.ObserverHelper;
import com.brasanix.forum.android.util.LocationUtil;
import com.brasanix.forum.android.util.MCResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

	private Application app = RuntimeEnvironment.getApplication();

	@Test
	public void errorCodeBecomesMessageAndUnknownCodeStays() {
		assertEquals("It no longer exists", MCForumErrorUtil.convertErrorCode(app, "not_found"));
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
	public void locationWithoutDeviceFixReportsType62() {
		final BDLocation[] result = new BDLocation[1];
		LocationUtil util = new LocationUtil(app, true, delegate(result, null));
		util.startLocation();
		waitFor(result, null);
		assertEquals(BDLocation.TypeCriteriaException, result[0].getLocType());
		assertNull(util.getLocation());
	}

	@Test
	public void locationWithDeviceFixReports161WithAddressAndPoi() {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(48.85);
		fix.setLongitude(2.35);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		final BDLocation[] result = new BDLocation[1];
		final List<String> poi = new ArrayList<String>();
		LocationUtil util = new LocationUtil(app, true, delegate(result, poi));
		util.setRequestPoi(true);
		Geocoder geocoder = ReflectionHelpers.getField(util.getLocationClient(), "geocoder");
		shadowOf(geocoder).setFromLocation(Arrays.asList(
				address("Paris", "4e", "Rue de Rivoli", "Hotel de Ville"), address(null, null, null, "Louvre")));
		util.startLocation();
		waitFor(result, poi);
		assertEquals(BDLocation.TypeNetWorkLocation, result[0].getLocType());
		LocationModel model = util.getLocation();
		assertEquals(2.35, model.getLongitude(), 1e-9);
		assertEquals("Paris4eRue de Rivoli", model.getAddrStr());
		assertEquals(Arrays.asList("Hotel de Ville", "Louvre"), poi);
	}

	@Test
	public void stringBundleFillsPlaceholder() {
		MCResource resource = MCResource.getInstance(app);
		assertEquals("5 min ago", MCStringBundleUtil.resolveString(
				resource.getStringId("mc_forum_minutes_ago"), "5", app));
		assertEquals("5 min ago", MCDateUtil.convertTime(app,
				System.currentTimeMillis() - 5 * 60 * 1000L - 1000, resource));
	}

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

	private static LocationUtil.LocationDelegate delegate(final BDLocation[] result, final List<String> poi) {
		return new LocationUtil.LocationDelegate() {
			@Override
			public void locationResults(BDLocation location) {
				result[0] = location;
			}

			@Override
			public void onReceivePoi(boolean hasPoi, List<String> names) {
				assertTrue(hasPoi);
				poi.addAll(names);
			}
		};
	}

	private static Address address(String city, String district, String street, String feature) {
		Address address = new Address(Locale.US);
		address.setLocality(city);
		address.setSubLocality(district);
		address.setThoroughfare(street);
		address.setFeatureName(feature);
		return address;
	}

	/** The client reports from its own thread; the delegate then runs on the main looper. */
	private static void waitFor(BDLocation[] result, List<String> poi) {
		long deadline = System.currentTimeMillis() + 5000;
		while ((result[0] == null || (poi != null && poi.isEmpty())) && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
