package com.brasanix.forum.android.service.impl;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

import com.brasanix.forum.android.model.LocationModel;
import com.brasanix.forum.android.service.LocationService;

/** Sends the signed-in user's position; the server names the nearest place it knows. */
public class LocationServiceImpl extends BaseServiceImpl implements LocationService {

	public LocationServiceImpl(Context context) {
		super(context);
	}

	/** The position last saved for the user on this device, null when none. */
	public LocationModel getLocalLocationInfo(long userId) {
		// The copy is keyed by user, so after switching accounts the other user's place is not
		// shown.
		return toLocation(sharedPreferencesDB.getData("location_" + userId));
	}

	public LocationModel saveLocation(double longitude, double latitude) {
		String text = request("location", "lng", longitude, "lat", latitude);
		LocationModel location = toLocation(text);
		// Only an answer that parses with lng, lat and addrStr replaces the kept copy. An error
		// keeps the older one. The key uses the same signed-in user that goes as "me".
		if (location != null) {
			sharedPreferencesDB.saveData("location_" + sharedPreferencesDB.getUserId(), text);
		}
		return location;
	}

	/** {"lng", "lat", "addrStr"} to a model; null for no text or an error answer. */
	private LocationModel toLocation(String text) {
		try {
			JSONObject o = text == null ? null : new JSONObject(text);
			if (o == null || o.has("errcode")) {
				return null;
			}
			LocationModel location = new LocationModel();
			location.setLongitude(o.getDouble("lng"));
			location.setLatitude(o.getDouble("lat"));
			location.setAddrStr(o.getString("addrStr"));
			return location;
		} catch (JSONException e) {
			return null;
		}
	}
}
