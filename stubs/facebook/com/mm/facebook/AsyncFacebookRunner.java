// Plain stand-in for Facebook's old Android SDK (a sign-in service that can't be had here),
// used by runs and tests.
package com.mm.facebook;

import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Runs Graph requests on a new background thread; the listener is called on that thread too.
 */
public class AsyncFacebookRunner {

	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	/**
	 * GET graphPath with the session token; the answer goes to listener.onComplete with a null
	 * state.
	 */
	public void request(final String graphPath, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					String response = fb.request(graphPath, new Bundle(), "GET");
					listener.onComplete(response, null);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, null);
				} catch (IOException e) {
					listener.onIOException(e, null);
				}
			}
		}.start();
	}

	public static interface RequestListener {

		/** Called on the background thread with the raw answer (may be a Graph error object). */
		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);
	}
}
