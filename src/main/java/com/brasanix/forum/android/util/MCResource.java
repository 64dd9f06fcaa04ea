/*
 * Keeps one shared instance bound to the application context and replaces it when a caller's
 * application context differs from the stored one. Each id getter resolves a name through
 * getIdentifier in the app's own package. An unknown name yields 0, and getString and getDrawable
 * then pass that 0 on to Resources, which throws.
 */
package com.brasanix.forum.android.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Looks the app's resources up by name, so code can name a layout, view, string or drawable
 * without holding the generated R class.
 */
public class MCResource {

	private static MCResource resource;
	private Context context;
	private String packageName;

	private MCResource(Context context) {
		// Prefers the application context so the instance does not hold an activity; it falls back
		// to the given context when that is null.
		this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
		this.packageName = this.context.getPackageName();
	}

	public static synchronized MCResource getInstance(Context context) {
		// When a context's application context is null, the stored context is the caller itself,
		// so this comparison is true and a new instance is built on every call.
		if (resource == null || resource.context != context.getApplicationContext()) {
			resource = new MCResource(context);
		}
		return resource;
	}

	private int getId(String name, String type) {
		return context.getResources().getIdentifier(name, type, packageName);
	}

	public int getLayoutId(String name) {
		return getId(name, "layout");
	}

	public int getViewId(String name) {
		return getId(name, "id");
	}

	public int getStringId(String name) {
		return getId(name, "string");
	}

	public int getDrawableId(String name) {
		return getId(name, "drawable");
	}

	public int getColorId(String name) {
		return getId(name, "color");
	}

	public String getString(String name) {
		return context.getResources().getString(getStringId(name));
	}

	public Drawable getDrawable(String name) {
		return context.getResources().getDrawable(getDrawableId(name));
	}
}
