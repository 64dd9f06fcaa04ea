package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for Baidu's location client (Baidu's SDK is not served from any public repository).
 * The fix is the device's last known location from Android's LocationManager (GPS first when
 * asked, then the network provider); the address (city, district, street) and POI names come from
 * Android's Geocoder. No fix gives TypeCriteriaException (62), a fix gives TypeNetWorkLocation (161).
 * Each start() runs one lookup on a worker thread and reports to the listener from there.
 */
public class LocationClient {

	private static final int MAX_POI = 10;

	private LocationManager locationManager;
	private Geocoder geocoder;
	private BDLocationListener listener;
	private boolean openGps;
	private boolean requestPoi;
	private volatile boolean started;

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		geocoder = new Geocoder(context);
	}

	public void registerLocationListener(BDLocationListener listener) {
		this.listener = listener;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setRequestPoi(boolean requestPoi) {
		this.requestPoi = requestPoi;
	}

	public void start() {
		started = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				BDLocation location = locate();
				if (started) {
					listener.onReceiveLocation(location);
				}
				if (started && requestPoi) {
					listener.onReceivePoi(location);
				}
			}
		}).start();
	}

	public void stop() {
		started = false;
	}

	private BDLocation locate() {
		BDLocation location = new BDLocation();
		Location fix = lastKnownLocation();
		if (fix == null) {
			location.locType = BDLocation.TypeCriteriaException;
			return location;
		}
		location.locType = BDLocation.TypeNetWorkLocation;
		location.longitude = fix.getLongitude();
		location.latitude = fix.getLatitude();
		List<Address> addresses = null;
		try {
			addresses = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), MAX_POI);
		} catch (IOException e) {
			// no geocoding service: the fix stands without an address
		}
		if (addresses != null && !addresses.isEmpty()) {
			Address first = addresses.get(0);
			location.city = orEmpty(first.getLocality());
			location.district = orEmpty(first.getSubLocality());
			location.street = orEmpty(first.getThoroughfare());
			for (Address address : addresses) {
				if (address.getFeatureName() != null) {
					location.poi.add(address.getFeatureName());
				}
			}
		}
		return location;
	}

	private Location lastKnownLocation() {
		try {
			Location fix = null;
			if (openGps) {
				fix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (fix == null) {
				fix = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			return fix;
		} catch (SecurityException e) {
			// location permission not granted: no fix
			return null;
		}
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}
}
