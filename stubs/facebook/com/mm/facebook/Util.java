// Plain stand-in for Facebook's old Android SDK (a sign-in service that can't be had here),
// used by runs and tests.
package com.mm.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class Util {

	private Util() {
	}

	/**
	 * Joins the bundle's non-null values as key=value pairs, URL-encoded (UTF-8) and separated by
	 * "&"; used both for query strings and form bodies.
	 */
	public static String encodeUrl(Bundle parameters) {
		StringBuilder sb = new StringBuilder();
		if (parameters == null) {
			return "";
		}
		for (String key : parameters.keySet()) {
			Object value = parameters.get(key);
			if (value == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			try {
				sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(value.toString(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always there
				throw new RuntimeException(e);
			}
		}
		return sb.toString();
	}

	/**
	 * Parses a Graph answer; an "error" object or a plain "false" becomes a FacebookError.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		if (response == null || response.equals("false")) {
			throw new FacebookError("request failed");
		}
		JSONObject json = new JSONObject(response);
		JSONObject error = json.optJSONObject("error");
		if (error != null) {
			throw new FacebookError(error.optString("message", "unknown error"));
		}
		return json;
	}
}
