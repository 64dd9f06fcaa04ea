package com.brasanix.base.activity.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.brasanix.forum.android.util.MCResource;

public class MCColorUtil {

	/** Shows text in the view with the characters from start to end in the named colour. */
	public static void setTextViewPart(Context context, TextView textView, String text,
			int start, int end, String colorName) {
		int color = context.getResources().getColor(
				MCResource.getInstance(context).getColorId(colorName));
		SpannableString spannable = new SpannableString(text);
		// start and end are character offsets, with end exclusive. Start 0 and end 3 colour the
		// first three characters. Offsets outside the text make setSpan throw.
		spannable.setSpan(new ForegroundColorSpan(color), start, end,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(spannable);
	}
}
