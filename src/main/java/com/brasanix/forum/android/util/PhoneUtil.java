package com.brasanix.forum.android.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.brasanix.forum.android.service.delegate.MCLocationListener;

public class PhoneUtil {

	/**
	 * Hands the device's last known location (GPS, then the network provider) to the listener on
	 * the calling thread, or null when there is none or location permission is not granted.
	 */
	public static void getLocation(Context context, MCLocationListener listener) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		try {
			location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// The network provider is asked only when GPS has no fix at all.
			if (location == null) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (SecurityException e) {
			location = null;
		}
		listener.onLocationChanged(location);
	}
}
