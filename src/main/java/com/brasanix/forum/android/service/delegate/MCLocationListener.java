/*
 * Callback handed each new Location fix as the device position changes.
 */
package com.brasanix.forum.android.service.delegate;

import android.location.Location;

public interface MCLocationListener {

	void onLocationChanged(Location location);
}
