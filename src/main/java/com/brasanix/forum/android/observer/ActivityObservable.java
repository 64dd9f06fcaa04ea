/*
 * Fans message-count and user-info updates out to ActivityObserver subscribers. ObserverHelper
 * holds one instance of it for the process, and callers register with that instance.
 */
package com.brasanix.forum.android.observer;

import android.content.Context;

import com.brasanix.forum.android.model.UserInfoModel;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends message-count and user-info changes to every registered observer, on the caller's thread.
 */
public class ActivityObservable {

	/**
	 * Copy-on-write, so each dispatch loop walks a snapshot and an observer may unregister itself
	 * mid-notification without a ConcurrentModificationException. addIfAbsent keeps an observer
	 * from being called twice.
	 */
	private CopyOnWriteArrayList<ActivityObserver> observers = new CopyOnWriteArrayList<ActivityObserver>();

	public void registerObserver(ActivityObserver observer) {
		observers.addIfAbsent(observer);
	}

	public void unregisterObserver(ActivityObserver observer) {
		observers.remove(observer);
	}

	public void updateMsgNum(Context context, int type, int num, long userId) {
		for (ActivityObserver observer : observers) {
			observer.updateMsgNum(context, type, num, userId);
		}
	}

	public void updateUserInfo(UserInfoModel userInfoModel) {
		for (ActivityObserver observer : observers) {
			observer.updateUserInfo(userInfoModel);
		}
	}
}
