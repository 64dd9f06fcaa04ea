package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Baidu's location result (Baidu's SDK is not served from any public repository).
 * LocationClient fills it from Android's LocationManager and Geocoder.
 */
public class BDLocation {

	public static final int TypeGpsLocation = 61;
	public static final int TypeCriteriaException = 62;
	public static final int TypeNetWorkException = 63;
	public static final int TypeNetWorkLocation = 161;
	public static final int TypeServerError = 167;

	int locType;
	double longitude;
	double latitude;
	String city = "";
	String district = "";
	String street = "";
	List<String> poi = new ArrayList<String>();

	public int getLocType() {
		return locType;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	/** Names of the places near the fix (the Geocoder addresses' feature names). */
	public List<String> getPoi() {
		return poi;
	}
}
