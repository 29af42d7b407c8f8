package com.mm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads pictures off the UI thread and keeps them in a cache shared by every list.
 */
public class ImageThreadLoader {
	private static final String TAG = "TEST";
	/**
	 * Static, so every loader shares one cache; all access goes through synchronized (cache)
	 * because worker threads write to it.
	 */
	private static final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

	private final Handler handler;

	public interface ImageLoadedListener {
		public void imageLoaded(Bitmap imageBitmap);
	}

	public ImageThreadLoader(Context context) {
		// The main looper makes listeners run on the UI thread, whatever thread built the loader.
		handler = new Handler(context.getMainLooper());
	}

	/**
	 * Returns the cached bitmap at once; otherwise returns null, downloads the picture and hands
	 * it to the listener on the UI thread.
	 */
	public Bitmap loadImage(final String url, final ImageLoadedListener listener)
			throws MalformedURLException {
		synchronized (cache) {
			// A url being downloaded is kept with a null bitmap, so it is fetched only once.
			if (cache.containsKey(url)) {
				return cache.get(url);
			}
			cache.put(url, null);
		}
		final URL address = new URL(url);
		new Thread() {
			@Override
			public void run() {
				try {
					InputStream in = address.openStream();
					final Bitmap bitmap;
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						// The stream is closed in finally, so it is released even when decoding
						// throws.
						in.close();
					}
					// decodeStream gives null for data it cannot read; the listener is then never
					// called.
					if (bitmap == null) {
						return;
					}
					synchronized (cache) {
						cache.put(url, bitmap);
					}
					handler.post(new Runnable() {
						public void run() {
							listener.imageLoaded(bitmap);
						}
					});
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		}.start();
		// Null means the bitmap is not ready yet; callers wait for imageLoaded.
		return null;
	}
}
