// Plain stand-in for Facebook's old Android SDK (a sign-in service that can't be had here),
// used by runs and tests.
package com.mm.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * One Facebook session (token + expiry) and the Graph calls made with it. All traffic goes to
 * the plain http://graph.facebook.com/ address; the JVM's proxy settings decide where it lands.
 */
public class Facebook {

	private static final String GRAPH_URL = "http://graph.facebook.com/";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";

	private final String appId;
	private volatile String accessToken = null;
	// epoch ms; 0 means it never expires
	private volatile long accessExpires = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null
				&& (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * There is no password page here: signs in as the Graph stand-in's own user by asking it for
	 * a token, off the UI thread. The listener is called on the UI thread, after the token and
	 * expiry are set. The permissions are not checked by the stand-in.
	 */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					Bundle params = new Bundle();
					params.putString("client_id", appId);
					String response = openUrl(GRAPH_URL + "oauth/access_token", "GET", params);
					JSONObject json = Util.parseJson(response);
					final String token = json.getString(TOKEN);
					long expiresIn = json.optLong(EXPIRES, 0);
					final long expires = expiresIn == 0 ? 0
							: System.currentTimeMillis() + expiresIn * 1000L;

					final Bundle values = new Bundle();
					values.putString(TOKEN, token);
					values.putString(EXPIRES, String.valueOf(expiresIn));
					runOnUi(new Runnable() {
						public void run() {
							// set on the UI thread, just before the listener saves it
							setAccessToken(token);
							setAccessExpires(expires);
							listener.onComplete(values);
						}
					});
				} catch (final FacebookError e) {
					runOnUi(new Runnable() {
						public void run() {
							listener.onFacebookError(e);
						}
					});
				} catch (JSONException e) {
					postError(listener, "bad login answer: " + e.getMessage());
				} catch (IOException e) {
					postError(listener, "login failed: " + e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Nothing is left to finish here: the stand-in signs in without a browser or app round-trip,
	 * so there is no activity result to handle.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Forgets the token and expiry; no network call. Returns "true" like the old SDK's answer.
	 */
	public String logout(Context context) {
		setAccessToken(null);
		setAccessExpires(0);
		return "true";
	}

	/**
	 * Synchronous Graph call (GET or POST) to graphPath with params plus the session token when
	 * one is set; returns the answer body, error answers included.
	 */
	public String request(String graphPath, Bundle params, String httpMethod)
			throws IOException, MalformedURLException {
		Bundle all = params == null ? new Bundle() : new Bundle(params);
		if (accessToken != null) {
			all.putString(TOKEN, accessToken);
		}
		return openUrl(GRAPH_URL + graphPath, httpMethod, all);
	}

	/**
	 * Only "feed" is known: it posts to me/feed at once (no web dialog) off the UI thread, then
	 * calls the listener on the UI thread with "post_id" set to the new post's id.
	 */
	public void dialog(Context context, String action, final Bundle params,
			final DialogListener listener) {
		if (!"feed".equals(action)) {
			postError(listener, "unsupported dialog: " + action);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					String response = request("me/feed", params, "POST");
					JSONObject json = Util.parseJson(response);
					final Bundle values = new Bundle();
					values.putString("post_id", json.optString("id", null));
					runOnUi(new Runnable() {
						public void run() {
							listener.onComplete(values);
						}
					});
				} catch (final FacebookError e) {
					runOnUi(new Runnable() {
						public void run() {
							listener.onFacebookError(e);
						}
					});
				} catch (JSONException e) {
					postError(listener, "bad feed answer: " + e.getMessage());
				} catch (IOException e) {
					postError(listener, "feed post failed: " + e.getMessage());
				}
			}
		}.start();
	}

	private static void postError(final DialogListener listener, final String message) {
		runOnUi(new Runnable() {
			public void run() {
				listener.onError(new DialogError(message));
			}
		});
	}

	private static void runOnUi(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/**
	 * GET puts params in the query string, POST sends them form-encoded. Answers with status
	 * >= 400 are read from the error stream, since Graph errors come as JSON with status 400.
	 */
	private static String openUrl(String url, String method, Bundle params)
			throws IOException, MalformedURLException {
		boolean post = "POST".equalsIgnoreCase(method);
		String encoded = Util.encodeUrl(params);
		if (!post && encoded.length() > 0) {
			url = url + (url.indexOf('?') < 0 ? "?" : "&") + encoded;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (post) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = conn.getOutputStream();
				try {
					os.write(encoded.getBytes("UTF-8"));
				} finally {
					os.close();
				}
			} else {
				conn.setRequestMethod("GET");
			}
			int status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			return in == null ? "" : read(in);
		} finally {
			conn.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public static interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
