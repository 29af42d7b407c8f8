package com.mm.helper;

import android.graphics.drawable.Drawable;

import com.mm.exception.NoNetworkConnectedException;
import com.mm.exception.StatusNotOkException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 與本程式的伺服器 (GAE) 溝通。
 * Every call is a GET to GAE_URL; a connection that cannot be made throws
 * NoNetworkConnectedException, a status other than 200 throws StatusNotOkException and a body
 * that is not the expected JSON throws JSONException.
 */
public class GAEHelper {

	public static final String GAE_URL = "http://YOUR_APP_ID.appspot.com/";

	/**
	 * 取得起始畫面的海報
	 */
	public static Drawable getPoster() throws IOException, NoNetworkConnectedException,
			StatusNotOkException {
		// open has already checked the status, so only a 200 response reaches the decode. The
		// finally blocks close the stream and disconnect even when decoding throws.
		HttpURLConnection conn = open("images/poster.png");
		try {
			InputStream in = conn.getInputStream();
			try {
				Drawable d = Drawable.createFromStream(in, "src");
				// Drawable.createFromStream answers null for bytes it cannot decode. Turning that
				// into an IOException means this method never returns null.
				if (d == null) {
					throw new IOException("poster is not an image");
				}
				return d;
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * 取得上映中的電影id; the list may be changed by the caller.
	 */
	public static List<String> getPlayingMovieIds() throws IOException,
			NoNetworkConnectedException, StatusNotOkException, JSONException {
		// The body must be a JSON array of strings. Any other shape throws JSONException before a
		// partial list is returned.
		JSONArray array = new JSONArray(get("movies"));
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			ids.add(array.getString(i));
		}
		return ids;
	}

	/**
	 * 取得電影資料: id, mainName, subName, date (ms), length, genreList, directors, actors,
	 * companies, linkList, story, gate, picUrl, fanNumber, haterNumber
	 */
	public static JSONObject getMovie(String id) throws NoNetworkConnectedException, IOException,
			StatusNotOkException, JSONException {
		// The id is URL-encoded so a space, '&' or '=' in it cannot add or split query parameters.
		return new JSONObject(get("movie?id=" + encode(id)));
	}

	/**
	 * 取得電影的評價數
	 * @return {喜歡數, 不喜歡數}
	 */
	public static String[] getMovieCommentNumber(String id) throws IOException,
			NoNetworkConnectedException, StatusNotOkException, JSONException {
		JSONObject json = new JSONObject(get("comments?id=" + encode(id)));
		return new String[] { String.valueOf(json.getInt("likes")),
				String.valueOf(json.getInt("dislikes")) };
	}

	/**
	 * 評價電影, 同一個人對同一部電影只留最後一次的評價
	 * @param option 0 喜歡, 1 不喜歡
	 * @return true 評價成功, false token或電影不存在
	 */
	public static boolean commentMovie(String mvId, String token, int option) throws IOException,
			NoNetworkConnectedException, StatusNotOkException {
		String result = get("comment?id=" + encode(mvId) + "&token=" + encode(token)
				+ "&option=" + option);
		// The body is trimmed so a trailing newline still counts. Any body other than "true",
		// including an error text, answers false.
		return result.trim().equals("true");
	}

	/**
	 * 取得電影在各戲院的時刻表, one entry a theater:
	 * {"theater", "typeList", "updateDate", "timeList"}
	 */
	public static JSONArray getMovieShowtimes(String mvId) throws IOException,
			NoNetworkConnectedException, StatusNotOkException, JSONException {
		return new JSONArray(get("showtimes?movie=" + encode(mvId)));
	}

	/**
	 * 取得戲院的各電影時刻表, one entry a movie:
	 * {"movie", "typeList", "updateDate", "timeList"}
	 */
	public static JSONArray getTheaterShowtimes(String thId) throws IOException,
			NoNetworkConnectedException, StatusNotOkException, JSONException {
		return new JSONArray(get("showtimes?theater=" + encode(thId)));
	}

	/**
	 * 電影對決
	 * @return 勝出電影的id (平手時為左邊的電影)
	 */
	public static String battleMovie(String token, String idLeft, String idRight)
			throws IOException, NoNetworkConnectedException, StatusNotOkException, JSONException {
		JSONObject json = new JSONObject(get("battle?token=" + encode(token) + "&left="
				+ encode(idLeft) + "&right=" + encode(idRight)));
		return json.getString("winner");
	}

	/**
	 * 取得推薦電影: movies this user has not rated that others liked, most liked first, each
	 * {"id", "fans": [Facebook user ids]}
	 */
	public static JSONArray getRecommend(String token) throws NoNetworkConnectedException,
			IOException, StatusNotOkException, JSONException {
		return new JSONArray(get("recommend?token=" + encode(token)));
	}

	/**
	 * GET of a path under GAE_URL, answering the body as text.
	 */
	private static String get(String path) throws IOException, NoNetworkConnectedException,
			StatusNotOkException {
		HttpURLConnection conn = open(path);
		try {
			// readString closes the stream. The finally block always disconnects, whether reading
			// succeeds or fails.
			return URLHelper.readString(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Connects to a path under GAE_URL and checks the status; the caller reads and disconnects.
	 */
	private static HttpURLConnection open(String path) throws IOException,
			NoNetworkConnectedException, StatusNotOkException {
		HttpURLConnection conn = URLHelper.connect(GAE_URL + path);
		// The connection is disconnected before throwing, because the caller never receives it and
		// could not release it.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new StatusNotOkException();
		}
		return conn;
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		// A null value is sent as an empty parameter rather than the literal text "null".
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}
}
