/*
 * Wraps a LocationClient. The constructor registers one listener that reposts each location result
 * and point-of-interest result onto the main looper before calling the delegate, so delegate
 * methods run on the UI thread. Callers start and stop the client themselves, and setRequestPoi is
 * handed straight to it. Only network-type fixes are remembered, and getLocation turns the latest
 * of these into a LocationModel.
 */
package com.brasanix.forum.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.brasanix.forum.android.model.LocationModel;

import java.util.List;

/**
 * Drives the location client and hands its results to the delegate on the UI thread. The last
 * fix is kept for getLocation().
 */
public class LocationUtil {

	public interface LocationDelegate {
		void locationResults(BDLocation location);

		void onReceivePoi(boolean hasPoi, List<String> poi);
	}

	private LocationClient locationClient;
	private LocationDelegate delegate;
	/**
	 * This handler is bound to the main looper whatever thread builds the object, so the runnables
	 * posted to it run on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private BDLocation lastFix;

	public LocationUtil(Context context, boolean openGps, LocationDelegate delegate) {
		this.delegate = delegate;
		locationClient = new LocationClient(context);
		locationClient.setOpenGps(openGps);
		locationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(final BDLocation location) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Fixes of any other type still reach the delegate but leave lastFix
						// alone, so getLocation keeps the last network fix.
						if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
							lastFix = location;
						}
						LocationUtil.this.delegate.locationResults(location);
					}
				});
			}

			@Override
			public void onReceivePoi(final BDLocation poiLocation) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						List<String> poi = poiLocation.getPoi();
						// hasPoi is true exactly when the list is non-empty, and the same list is
						// passed on.
						LocationUtil.this.delegate.onReceivePoi(!poi.isEmpty(), poi);
					}
				});
			}
		});
	}

	public void startLocation() {
		locationClient.start();
	}

	public void stopLocation() {
		locationClient.stop();
	}

	public void setRequestPoi(boolean requestPoi) {
		locationClient.setRequestPoi(requestPoi);
	}

	public LocationClient getLocationClient() {
		return locationClient;
	}

	/**
	 * Null until a network fix has arrived. The address string is the city, district and street
	 * joined with no separator.
	 */
	public LocationModel getLocation() {
		if (lastFix == null) {
			return null;
		}
		LocationModel model = new LocationModel();
		model.setLongitude(lastFix.getLongitude());
		model.setLatitude(lastFix.getLatitude());
		model.setAddrStr(lastFix.getCity() + lastFix.getDistrict() + lastFix.getStreet());
		return model;
	}
}
