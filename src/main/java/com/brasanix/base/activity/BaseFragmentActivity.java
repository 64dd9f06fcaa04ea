/*
 * Supplies every screen subclass with toast messages, by text or by string-resource name, and with
 * showing or hiding the soft keyboard. A subclass builds its screen in the three abstract hooks.
 * Every protected field is set before the first hook runs, so each hook may use any of them.
 */
package com.brasanix.base.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.brasanix.forum.android.db.SharedPreferencesDB;
import com.brasanix.forum.android.service.PermService;
import com.brasanix.forum.android.service.impl.PermServiceImpl;
import com.brasanix.forum.android.util.AsyncTaskLoaderImage;
import com.brasanix.forum.android.util.MCResource;

/**
 * Base of the app's activities: onCreate sets the shared helpers, then runs initData, initViews
 * and initWidgetActions in that order.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

	protected MCResource resource;
	protected Handler mHandler;
	protected SharedPreferencesDB sharedPreferencesDB;
	protected PermService permService;
	protected AsyncTaskLoaderImage asyncTaskLoaderImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resource = MCResource.getInstance(this);
		mHandler = new Handler();
		sharedPreferencesDB = SharedPreferencesDB.getInstance(this);
		permService = new PermServiceImpl(this);
		asyncTaskLoaderImage = AsyncTaskLoaderImage.getInstance(this);
		// initData comes before initViews, so anything a subclass reads from its intent there is
		// ready when views are built. initWidgetActions runs last because it wires listeners onto
		// views that initViews looked up.
		initData();
		initViews();
		initWidgetActions();
	}

	protected abstract void initData();

	protected abstract void initViews();

	protected abstract void initWidgetActions();

	protected void warnMessageByStr(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	protected void warnMessageById(String stringName) {
		// The argument is a resource name looked up through MCResource, such as
		// mc_forum_upload_pic_fail, not a numeric id.
		warnMessageByStr(resource.getString(stringName));
	}

	/** Shows the keyboard for the view that has the focus. */
	protected void showSoftKeyboard() {
		View focus = getCurrentFocus();
		// With no focused view there is nothing to type into, so the keyboard request is skipped.
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	protected void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the decor view's window token, so this hides the keyboard whichever view has the
		// focus, even when none has.
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}
}
