package com.brasanix.ad.android.ui.widget.manager;

/**
 * Stand-in for the maker's ad SDK manager. There are no ads, so there is nothing to recycle.
 */
public class AdManager {

	private static final AdManager INSTANCE = new AdManager();

	public static AdManager getInstance() {
		return INSTANCE;
	}

	public void recyclAdByTag(String tag) {
	}
}
