package com.brasanix.forum.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads and decodes images on worker threads and keeps the latest ones in a small cache. The
 * callback runs on the caller's thread for a cached image, otherwise on a worker thread, with a
 * null bitmap when the image could not be loaded.
 */
public class AsyncTaskLoaderImage {

	public interface BitmapImageCallback {
		void onImageLoaded(Bitmap bitmap, String imageUrl);
	}

	/**
	 * The limit counts bitmap bytes through sizeOf. 4,194,304 bytes hold one 1000x1000 ARGB_8888
	 * image (4,000,000 bytes) and little more.
	 */
	private static final int CACHE_BYTES = 4 * 1024 * 1024;
	private static AsyncTaskLoaderImage instance;

	/**
	 * At most three downloads run at once. Further requests wait in the queue.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(3);
	private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_BYTES) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	/**
	 * One shared instance, so every caller uses the same cache and threads.
	 */
	public static synchronized AsyncTaskLoaderImage getInstance(Context context) {
		if (instance == null) {
			instance = new AsyncTaskLoaderImage();
		}
		return instance;
	}

	/** Asks the server for the image at the given size, e.g. "100x100". */
	public static String formatUrl(String url, String size) {
		// For example, "a/b.png" with "100x100" gives "a/b.png?size=100x100". A url that already
		// has a query gets "&size=".
		return url + (url.indexOf('?') < 0 ? "?" : "&") + "size=" + size;
	}

	public void loadAsync(final String url, final BitmapImageCallback callback) {
		Bitmap cached = cache.get(url);
		// a bitmap that its user has recycled is loaded again
		if (cached != null && !cached.isRecycled()) {
			callback.onImageLoaded(cached, url);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = load(url);
				// Failed loads are not cached, so the next call for the url tries again.
				if (bitmap != null) {
					cache.put(url, bitmap);
				}
				callback.onImageLoaded(bitmap, url);
			}
		});
	}

	private Bitmap load(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			// Any status but 200 gives null without reading the body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			MCLogUtil.e("AsyncTaskLoaderImage", url + ": " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
