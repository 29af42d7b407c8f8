package com.mm.facebook;

import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Request listener whose error callbacks only log; subclasses handle the answer in onComplete.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	private static final String TAG = "Facebook";

	/**
	 * Errors are only logged and state is ignored; a caller sees nothing unless a subclass
	 * overrides these.
	 */
	public void onIOException(IOException e, final Object state) {
		Log.e(TAG, "Network error: " + e.getMessage());
	}

	public void onMalformedURLException(MalformedURLException e, final Object state) {
		Log.e(TAG, "Invalid URL: " + e.getMessage());
	}
}
