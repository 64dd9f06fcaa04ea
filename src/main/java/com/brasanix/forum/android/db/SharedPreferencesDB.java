package com.brasanix.forum.android.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.brasanix.forum.android.util.MCResource;

/**
 * The app's settings on the device: the signed-in user (there is no login screen; the user id is a
 * setting whose default comes from string res mc_forum_user_id, and the server trusts it), the
 * last-seen times and counts of the notice lists per user, and the copies the services keep (saved
 * list answers, permissions, location) with the time each was kept.
 */
public class SharedPreferencesDB {

	private Context context;
	private SharedPreferences prefs;

	private SharedPreferencesDB(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences("mc_forum", Context.MODE_PRIVATE);
	}

	/**
	 * Each call builds a new wrapper. All wrappers read and write the same "mc_forum" preferences
	 * file, so they share every value.
	 */
	public static SharedPreferencesDB getInstance(Context context) {
		return new SharedPreferencesDB(context);
	}

	public int getForumStyle() {
		// Style 1 applies until another value is stored.
		return prefs.getInt("forum_style", 1);
	}

	public boolean getPicModeFlag() {
		return prefs.getBoolean("pic_mode", true);
	}

	public long getUserId() {
		// The default is parsed from the string resource on every call. A value there that is not
		// a number throws NumberFormatException.
		return prefs.getLong("user_id", Long.parseLong(MCResource.getInstance(context).getString("mc_forum_user_id")));
	}

	public void setUserId(long userId) {
		// commit() writes synchronously, so the calling thread waits until the value is stored.
		prefs.edit().putLong("user_id", userId).commit();
	}

	public long getAtMeLastTime(long userId) {
		return prefs.getLong("at_last_time_" + userId, 0);
	}

	public long getAtMeTime(long userId) {
		return prefs.getLong("at_time_" + userId, 0);
	}

	/**
	 * Prefix "at_last_" with user 7 writes "at_last_time_7" and "at_last_count_7".
	 * getAtMeLastTime(7) reads that time.
	 */
	public void setAtMeLastModel(long time, int count, long userId) {
		setModel("at_last_", time, count, userId);
	}

	public void setAtMeModel(long time, int count, long userId) {
		setModel("at_", time, count, userId);
	}

	public long getReplyLastTime(long userId) {
		return prefs.getLong("reply_last_time_" + userId, 0);
	}

	public long getReplyTime(long userId) {
		return prefs.getLong("reply_time_" + userId, 0);
	}

	public void setReplyLastModel(long time, int count, long userId) {
		setModel("reply_last_", time, count, userId);
	}

	public void setReplyModel(long time, int count, long userId) {
		setModel("reply_", time, count, userId);
	}

	/**
	 * Time and count go into one edit, so both are stored together.
	 */
	private void setModel(String prefix, long time, int count, long userId) {
		prefs.edit().putLong(prefix + "time_" + userId, time).putInt(prefix + "count_" + userId, count).commit();
	}

	/** Keeps a copy (e.g. a list answer) under the key, with the time it was kept. */
	public void saveData(String key, String value) {
		// Key "topics" is stored as "data_topics", and its save time as "data_time_topics".
		prefs.edit().putString("data_" + key, value).putLong("data_time_" + key, System.currentTimeMillis()).commit();
	}

	/** The copy kept under the key, or null when none was kept. */
	public String getData(String key) {
		return prefs.getString("data_" + key, null);
	}

	/**
	 * Returns 0 when nothing was kept under the key.
	 */
	public long getDataTime(String key) {
		return prefs.getLong("data_time_" + key, 0);
	}
}
