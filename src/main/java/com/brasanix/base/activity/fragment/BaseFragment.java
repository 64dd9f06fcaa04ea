/*
 * Gives every subclass fragment the shared helpers, a page size and toast helpers, and lets a host
 * activity forward key presses to it. The fields are assigned on every onCreateView, so they are
 * usable only from then on and are replaced when the view is made again.
 */
package com.brasanix.base.activity.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brasanix.forum.android.db.SharedPreferencesDB;
import com.brasanix.forum.android.observer.ObserverHelper;
import com.brasanix.forum.android.service.PermService;
import com.brasanix.forum.android.service.impl.PermServiceImpl;
import com.brasanix.forum.android.util.AsyncTaskLoaderImage;
import com.brasanix.forum.android.util.MCResource;

/**
 * Base of the app's fragments: onCreateView sets the shared helpers, then runs initData,
 * initViews (which returns the view) and initWidgetActions in that order.
 */
public abstract class BaseFragment extends Fragment {

	protected FragmentActivity activity;
	protected View view;
	protected MCResource resource;
	protected Handler mHandler;
	/**
	 * Items per page; 20 unless a subclass changes it.
	 */
	protected int pageSize = 20;
	protected PermService permService;
	protected ObserverHelper observerHelper;
	protected AsyncTaskLoaderImage asyncTaskLoaderImage;
	protected SharedPreferencesDB sharedPreferencesDB;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read here because onCreateView runs while the fragment is attached, so getActivity
		// returns its host.
		activity = getActivity();
		resource = MCResource.getInstance(activity);
		mHandler = new Handler();
		permService = new PermServiceImpl(activity);
		observerHelper = ObserverHelper.getInstance();
		asyncTaskLoaderImage = AsyncTaskLoaderImage.getInstance(activity);
		sharedPreferencesDB = SharedPreferencesDB.getInstance(activity);
		initData();
		// The view initViews returns is kept in view, so initWidgetActions can look up widgets in
		// it.
		view = initViews(inflater, container, savedInstanceState);
		initWidgetActions();
		return view;
	}

	protected abstract void initData();

	protected abstract View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	protected abstract void initWidgetActions();

	/**
	 * Does nothing by default; a subclass that fetches data overrides it.
	 */
	public void loadDataByNet() {
	}

	/** The host activity hands keys here first; true passes the key on to the activity. */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// By default every key is passed on, so the host activity handles it as usual.
		return true;
	}

	protected void warnMessageByStr(String str) {
		Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
	}

	protected void warnMessageById(String name) {
		warnMessageByStr(resource.getString(name));
	}
}
