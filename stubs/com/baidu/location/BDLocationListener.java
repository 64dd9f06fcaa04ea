package com.baidu.location;

/**
 * Stand-in for Baidu's location listener. LocationClient calls it on its own worker thread.
 */
public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
