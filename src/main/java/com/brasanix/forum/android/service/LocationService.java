/*
 * Reads the device's kept position for a user and sends a new position to the server.
 */
package com.brasanix.forum.android.service;

import com.brasanix.forum.android.model.LocationModel;

public interface LocationService {

	LocationModel getLocalLocationInfo(long userId);

	LocationModel saveLocation(double longitude, double latitude);
}
