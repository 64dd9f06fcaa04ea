package com.brasanix.forum.android.service.impl;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

import com.brasanix.forum.android.service.PermService;

/**
 * The signed-in user's permissions as loadPerm() kept them:
 * {"groupType", "usergroup":{action:0|1}, "boards":{boardId:{action:0|1}}}. Until they are kept
 * every action answers 0. A board the copy does not name answers as the user group.
 */
public class PermServiceImpl extends BaseServiceImpl implements PermService {

	public PermServiceImpl(Context context) {
		super(context);
	}

	public int getPermNum(String type, String action, long id) {
		JSONObject perm = getPerm();
		if (perm == null) {
			return 0;
		}
		// Board ids are looked up as string keys under "boards". Any type other than "boards"
		// reads the user group. An action missing from the chosen object answers 0.
		JSONObject p = "boards".equals(type) ? perm.optJSONObject("boards").optJSONObject(String.valueOf(id)) : null;
		return (p == null ? perm.optJSONObject("usergroup") : p).optInt(action);
	}

	public String getGroupType() {
		JSONObject perm = getPerm();
		return perm == null ? null : perm.optString("groupType");
	}

	public boolean loadPerm() {
		String text = request("perm");
		JSONObject perm = toJson(text);
		if (perm == null || perm.has("errcode")) {
			return false;
		}
		// Only error-free JSON overwrites the copy, so a failed load leaves the previously kept
		// permissions in force.
		sharedPreferencesDB.saveData("perm_" + sharedPreferencesDB.getUserId(), text);
		return true;
	}

	private JSONObject getPerm() {
		return toJson(sharedPreferencesDB.getData("perm_" + sharedPreferencesDB.getUserId()));
	}

	private JSONObject toJson(String text) {
		try {
			return text == null ? null : new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}
}
