package com.brasanix.base.activity.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.brasanix.forum.android.util.MCResource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The face set: each tag (like "[smile]") with its drawable mc_forum_faceN, in pages of
 * FACES_PER_PAGE for the face panel.
 */
public class MCFaceUtil {

	private static final String[] FACE_TAGS = {"[smile]", "[laugh]", "[wink]", "[cry]",
		"[angry]", "[shy]", "[cool]", "[love]", "[sleep]"};
	private static final int FACES_PER_PAGE = 3;
	private static final Pattern FACE_PATTERN = Pattern.compile("\\[[a-z]+\\]");

	private static MCFaceUtil faceUtil;

	private List<LinkedHashMap> faceList;
	private LinkedHashMap<String, Integer> faceMap;

	private MCFaceUtil(Context context) {
		MCResource resource = MCResource.getInstance(context);
		faceList = new ArrayList<LinkedHashMap>();
		faceMap = new LinkedHashMap<String, Integer>();
		LinkedHashMap<String, Integer> page = null;
		for (int i = 0; i < FACE_TAGS.length; i++) {
			if (i % FACES_PER_PAGE == 0) {
				page = new LinkedHashMap<String, Integer>();
				faceList.add(page);
			}
			int drawableId = resource.getDrawableId("mc_forum_face" + (i + 1));
			page.put(FACE_TAGS[i], drawableId);
			faceMap.put(FACE_TAGS[i], drawableId);
		}
	}

	public static synchronized MCFaceUtil getFaceConstant(Context context) {
		if (faceUtil == null) {
			faceUtil = new MCFaceUtil(context);
		}
		return faceUtil;
	}

	public List<LinkedHashMap> getFaceList() {
		return faceList;
	}

	/**
	 * Sets the text on the view with every known face tag drawn as its image, sized to the
	 * view's text. Unknown tags stay as text.
	 */
	public static void setStrToFace(TextView textView, String text, Context context) {
		LinkedHashMap<String, Integer> faceMap = getFaceConstant(context).faceMap;
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		int size = (int) (textView.getTextSize() * 1.2f);
		Matcher matcher = FACE_PATTERN.matcher(text);
		while (matcher.find()) {
			Integer drawableId = faceMap.get(matcher.group());
			if (drawableId != null) {
				Drawable drawable = context.getResources().getDrawable(drawableId);
				drawable.setBounds(0, 0, size, size);
				builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE),
						matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		textView.setText(builder);
	}
}
