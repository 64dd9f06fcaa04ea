/*
 * Process-wide singleton holding one ActivityObservable, so every registration and every
 * notification goes through the same observer list.
 */
package com.brasanix.forum.android.observer;

public class ObserverHelper {

	private static final ObserverHelper INSTANCE = new ObserverHelper();

	private ActivityObservable activityObservable = new ActivityObservable();

	public static ObserverHelper getInstance() {
		return INSTANCE;
	}

	public ActivityObservable getActivityObservable() {
		return activityObservable;
	}
}
