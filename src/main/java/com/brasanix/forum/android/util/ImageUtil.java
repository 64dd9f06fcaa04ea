package com.brasanix.forum.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtil {

	/**
	 * Decodes the image file at path, halved as often as needed for its width to fit the screen.
	 * Null when the file can't be decoded.
	 */
	public static Bitmap getBitmapFromMedia(Context context, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int maxWidth = context.getResources().getDisplayMetrics().widthPixels;
		int sampleSize = 1;
		// Powers of two only. For example, width 3000 on a 1080-pixel screen needs sample size 4,
		// giving 750.
		while (options.outWidth / sampleSize > maxWidth) {
			sampleSize *= 2;
		}
		// Fresh options turn inJustDecodeBounds off, so this decode returns pixels rather than
		// only the size.
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
