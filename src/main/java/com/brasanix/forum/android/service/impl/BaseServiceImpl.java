/*
 * Shared base of the service implementations. request and upload post to the server, and perform
 * reduces an answer to an error code. getList, toList and the to* parsers turn list answers into
 * models. Raw page-1 answers are kept in SharedPreferencesDB under a key, so getSavedList can
 * rebuild them offline. A null list means no usable answer, while an error answer is a one-element
 * list whose model carries the error code.
 */
package com.brasanix.forum.android.service.impl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

import com.brasanix.forum.android.db.SharedPreferencesDB;
import com.brasanix.forum.android.model.AnnoModel;
import com.brasanix.forum.android.model.BaseModel;
import com.brasanix.forum.android.model.PostsModel;
import com.brasanix.forum.android.model.PostsNoticeModel;
import com.brasanix.forum.android.model.ReplyModel;
import com.brasanix.forum.android.model.SoundModel;
import com.brasanix.forum.android.model.TopicContentModel;
import com.brasanix.forum.android.model.TopicModel;
import com.brasanix.forum.android.model.UserInfoModel;
import com.brasanix.forum.android.util.MCLogUtil;
import com.brasanix.forum.android.util.MCResource;
import com.brasanix.forum.android.util.StringUtil;

/**
 * The services' plumbing: form posts to the forum server (string res mc_forum_server_url) with the
 * signed-in user as "me", JSON answers turned into models, and the kept copies of list answers.
 * An answer is {"rs":1, "list":[...], "totalNum", "hasNext", "baseUrl"} or {"rs":0, "errcode"}.
 */
public class BaseServiceImpl {

	private static final String TAG = "BaseServiceImpl";
	protected Context context;
	/**
	 * Supplies the signed-in user id sent as "me", and stores the kept answers along with their
	 * times.
	 */
	protected SharedPreferencesDB sharedPreferencesDB;

	public BaseServiceImpl(Context context) {
		this.context = context;
		this.sharedPreferencesDB = SharedPreferencesDB.getInstance(context);
	}

	/**
	 * The answer's text, or null when the server can't be reached. Params are name, value pairs; a
	 * null value goes as empty.
	 */
	protected String request(String action, Object... params) {
		try {
			// Builds a form-encoded body: names go raw and values are UTF-8 URL-encoded. Params
			// must come in pairs; an odd count indexes past the array and throws out of this
			// method, since only IOException is caught. Example: for user 42, request("anno",
			// "annoId", 7) posts "me=42&annoId=7" to the server URL plus "api/anno".
			StringBuilder body = new StringBuilder("me=" + sharedPreferencesDB.getUserId());
			for (int i = 0; i < params.length; i += 2) {
				body.append('&').append(params[i]).append('=')
						.append(URLEncoder.encode(params[i + 1] == null ? "" : String.valueOf(params[i + 1]), "UTF-8"));
			}
			// The resource URL is joined to the path with no separator, so it must end in a slash
			// for the path to land under it.
			return send("api/" + action, body.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			MCLogUtil.e(TAG, action + ": " + e);
			return null;
		}
	}

	private String send(String path, byte[] data) throws IOException {
		String server = MCResource.getInstance(context).getString("mc_forum_server_url");
		HttpURLConnection conn = (HttpURLConnection) new URL(server + path).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		// setDoOutput switches the connection to POST. The timeouts, 10 s to connect and 20 s to
		// read, end in SocketTimeoutException, which is an IOException.
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write(data);
		out.close();
		// getInputStream throws IOException on an HTTP error status, so request turns such answers
		// into null, just as for an unreachable server.
		InputStream in = conn.getInputStream();
		String text = new String(readAll(in), "UTF-8");
		in.close();
		return text;
	}

	private byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		return bytes.toByteArray();
	}

	/** Sends the file's bytes; the path the server stored it under, null on failure. */
	protected String upload(String file) {
		try {
			// The whole file is read into memory and posted as the raw body, so the user and the
			// encoded file name travel in the query string instead of form fields.
			InputStream in = new FileInputStream(file);
			byte[] data = readAll(in);
			in.close();
			String name = URLEncoder.encode(new File(file).getName(), "UTF-8");
			JSONObject o = new JSONObject(send("upload?me=" + sharedPreferencesDB.getUserId() + "&name=" + name, data));
			// Any failure, from a missing file to an answer lacking "path", lands in the catch and
			// yields null.
			return o.has("errcode") ? null : o.getString("path");
		} catch (Exception e) {
			MCLogUtil.e(TAG, "upload " + file + ": " + e);
			return null;
		}
	}

	/** null on success, else the error code (the connection-fail message when unreachable). */
	protected String perform(String action, Object... params) {
		String text = request(action, params);
		// The connection-fail text comes back in the same slot as an error code, so callers get a
		// non-null string either way and cannot tell the two apart by type.
		if (text == null) {
			return MCResource.getInstance(context).getString("mc_forum_connection_fail");
		}
		try {
			JSONObject o = new JSONObject(text);
			return o.has("errcode") ? o.getString("errcode") : null;
		} catch (JSONException e) {
			// Answer text that isn't JSON counts as a failure, with the fixed code "bad_request".
			return "bad_request";
		}
	}

	/** The network answer; a page-1 answer without error is kept under saveKey (when not null). */
	protected <T extends BaseModel> List<T> getList(Class<T> cls, String saveKey, String action, Object... params) {
		String text = request(action, params);
		List<T> list = toList(cls, text);
		// Keeps the raw text, not the models, and skips error answers, which toList turns into a
		// one-element list carrying an error code. An empty page is kept too, so a later local
		// read returns an empty list rather than null.
		if (saveKey != null && list != null && (list.isEmpty() || list.get(0).getErrorCode() == null)) {
			sharedPreferencesDB.saveData(saveKey, text);
		}
		return list;
	}

	/** With isLocal the copy kept under key when there is one, else the network answer (kept when page 1). */
	protected <T extends BaseModel> List<T> getList(Class<T> cls, boolean isLocal, String key, int page,
			String action, Object... params) {
		List<T> list = isLocal ? getSavedList(cls, key) : null;
		// Only page 1 gets a key, so the kept copy is always a list's start. Example: with isLocal
		// false and page 2, no copy is read, the network answer is returned and nothing is kept.
		// With isLocal true and nothing kept, the call falls through to the network.
		return list != null ? list : getList(cls, page == 1 ? key : null, action, params);
	}

	/** The kept copy (hasNext -1, lastUpdate the time it was kept), or null when none was kept. */
	protected <T extends BaseModel> List<T> getSavedList(Class<T> cls, String saveKey) {
		List<T> list = toList(cls, sharedPreferencesDB.getData(saveKey));
		// An empty kept list gets no marker, because there is no first element to carry it.
		if (list != null && !list.isEmpty()) {
			list.get(0).setHasNext(-1);
			list.get(0).setLastUpdate(sharedPreferencesDB.getDataTime(saveKey));
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	protected <T extends BaseModel> List<T> toList(Class<T> cls, String text) {
		if (text == null) {
			return null;
		}
		List<T> list = new ArrayList<T>();
		try {
			JSONObject o = new JSONObject(text);
			if (o.has("errcode")) {
				// Built through the no-arg constructor by reflection, so cls needs an accessible
				// one; otherwise the catch below returns null.
				T model = cls.getDeclaredConstructor().newInstance();
				model.setErrorCode(o.getString("errcode"));
				list.add(model);
				return list;
			}
			String baseUrl = o.optString("baseUrl");
			// A non-error answer without a "list" array throws here, and the whole result is null.
			JSONArray a = o.getJSONArray("list");
			for (int i = 0; i < a.length(); i++) {
				JSONObject item = a.getJSONObject(i);
				BaseModel m;
				// Chosen by exact class: TopicModel, AnnoModel and any other class go through
				// toTopic.
				if (cls == UserInfoModel.class) {
					m = toUser(item, baseUrl);
				} else if (cls == PostsModel.class) {
					m = toPosts(item, baseUrl);
				} else if (cls == PostsNoticeModel.class) {
					m = toNotice(item, baseUrl);
				} else {
					m = toTopic(item, baseUrl);
				}
				list.add((T) m);
			}
			if (!list.isEmpty()) {
				list.get(0).setTotalNum(o.optInt("totalNum"));
				list.get(0).setHasNext(o.optInt("hasNext"));
			}
			return list;
		} catch (Exception e) {
			MCLogUtil.e(TAG, "bad answer: " + e);
			return null;
		}
	}

	protected TopicModel toTopic(JSONObject o, String baseUrl) {
		TopicModel t = new TopicModel();
		// An item with annoId becomes an AnnoModel, and the common fields below are then set on it
		// as on any topic.
		if (o.has("annoId")) {
			AnnoModel a = new AnnoModel();
			a.setAnnoId(o.optLong("annoId"));
			a.setAuthor(o.optString("author"));
			a.setAnnoStartDate(o.optLong("annoStartDate"));
			a.setAnnoContent(o.optString("annoContent"));
			t = a;
		}
		t.setTopicId(o.optLong("topicId"));
		t.setBoardId(o.optLong("boardId"));
		t.setUserId(o.optLong("userId"));
		t.setTitle(o.optString("title"));
		t.setUserNickName(o.optString("userNickName"));
		// Stored as sent and not joined to baseUrl, unlike user icons.
		t.setPicPath(o.optString("picPath"));
		t.setBaseUrl(baseUrl);
		t.setLocation(o.optString("location"));
		t.setHitCount(o.optInt("hitCount"));
		t.setReplieCount(o.optInt("replieCount"));
		t.setTop(o.optInt("top"));
		t.setEssence(o.optInt("essence"));
		t.setHot(o.optInt("hot"));
		t.setType(o.optInt("type"));
		t.setStatus(o.optInt("status"));
		t.setVisible(o.optInt("visible", 1));
		t.setUploadType(o.optInt("uploadType"));
		t.setDistance(o.optInt("distance", -1));
		t.setLastReplyDate(o.optLong("lastReplyDate"));
		t.setCreateDate(o.optLong("createDate"));
		t.setTopicContentList(toContent(o.optJSONArray("topicContentList"), baseUrl));
		return t;
	}

	private UserInfoModel toUser(JSONObject o, String baseUrl) {
		UserInfoModel u = new UserInfoModel();
		u.setUserId(o.optLong("userId"));
		u.setNickname(o.optString("nickname"));
		// Example: baseUrl "b/" and icon "u.png" give "b/u.png"; an empty icon gives "" rather
		// than the bare "b/".
		u.setIcon(StringUtil.isEmpty(o.optString("icon")) ? "" : baseUrl + o.optString("icon"));
		u.setLocation(o.optString("location"));
		u.setSignature(o.optString("signature"));
		u.setIsFollow(o.optInt("isFollow"));
		u.setDistance(o.optInt("distance", -1));
		return u;
	}

	private PostsModel toPosts(JSONObject o, String baseUrl) throws JSONException {
		PostsModel p = new PostsModel();
		// Each item is either a topic head under "topic" or a reply under "reply". An item with
		// neither throws from getJSONObject, which makes toList return null for the whole list.
		if (o.has("topic")) {
			p.setTopic(toTopic(o.getJSONObject("topic"), baseUrl));
			return p;
		}
		JSONObject r = o.getJSONObject("reply");
		ReplyModel m = new ReplyModel();
		m.setReplyPostsId(r.optLong("replyPostsId"));
		m.setReplyUserId(r.optLong("replyUserId"));
		m.setPostsDate(r.optLong("postsDate"));
		m.setUserNickName(r.optString("userNickName"));
		m.setIcon(StringUtil.isEmpty(r.optString("icon")) ? "" : baseUrl + r.optString("icon"));
		m.setLocation(r.optString("location"));
		m.setFloor(r.optInt("floor"));
		m.setReplyContentList(toContent(r.optJSONArray("replyContentList"), baseUrl));
		p.setReply(m);
		return p;
	}

	private PostsNoticeModel toNotice(JSONObject o, String baseUrl) {
		PostsNoticeModel n = new PostsNoticeModel();
		n.setReplyRemindId(o.optLong("replyRemindId"));
		n.setTopicId(o.optLong("topicId"));
		n.setBoardId(o.optLong("boardId"));
		n.setReplyPostsId(o.optLong("replyPostsId"));
		n.setUserId(o.optLong("userId"));
		n.setReplyDate(o.optLong("replyDate"));
		n.setReplyNickName(o.optString("replyNickName"));
		// Unlike toUser and toPosts, the icon stays unprefixed, and baseUrl is stored separately
		// in iconUrl.
		n.setIcon(o.optString("icon"));
		n.setIconUrl(baseUrl);
		n.setReplyContent(o.optString("replyContent"));
		n.setQuoteContent(o.optString("quoteContent"));
		n.setReplyContentList(toContent(o.optJSONArray("replyContentList"), baseUrl));
		return n;
	}

	private List<TopicContentModel> toContent(JSONArray a, String baseUrl) {
		List<TopicContentModel> list = new ArrayList<TopicContentModel>();
		// A null array gives an empty list, never null. A non-object element leaves o null, and
		// the resulting NullPointerException is caught in toList, which returns null for the whole
		// list.
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			TopicContentModel c = new TopicContentModel();
			c.setType(o.optInt("type"));
			c.setInfor(o.optString("infor"));
			c.setBaseUrl(baseUrl);
			// Type 5 is a voice item: its infor is joined to baseUrl to form the SoundModel path.
			if (c.getType() == 5) {
				SoundModel sound = new SoundModel();
				sound.setSoundPath(baseUrl + c.getInfor());
				sound.setSoundTime(o.optLong("time"));
				c.setSoundModel(sound);
			}
			list.add(c);
		}
		return list;
	}
}
