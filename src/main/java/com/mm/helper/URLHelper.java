package com.mm.helper;

import android.graphics.drawable.Drawable;

import com.mm.exception.NoNetworkConnectedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 網路存取的工具: GET請求與下載圖片。
 * A connection that cannot be made at all (unknown host, refused, connect timeout) is reported as
 * NoNetworkConnectedException; anything that fails after connecting stays an IOException.
 */
public class URLHelper {

	public static final int CONNECT_TIMEOUT = 10000;
	public static final int READ_TIMEOUT = 15000;

	/**
	 * 以GET取得網址內容
	 * @param url 網址
	 * @return UTF-8解碼後的內容
	 * @throws IOException 回應狀態不是200或讀取失敗
	 * @throws NoNetworkConnectedException 無法連線
	 */
	public static String getRequest(String url) throws IOException, NoNetworkConnectedException {
		HttpURLConnection conn = connect(url);
		try {
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				// The message carries the status and the URL, because callers only see an
				// IOException.
				throw new IOException("HTTP " + status + " for " + url);
			}
			return readString(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * 下載圖片
	 * @param url 圖片網址
	 * @return 圖片, 內容無法解成圖片時為null
	 * @throws NoNetworkConnectedException 無法連線或下載失敗
	 */
	public static Drawable getDrawable(String url) throws NoNetworkConnectedException {
		// Every failure is reported the same way, so callers keep the picture they already show.
		try {
			HttpURLConnection conn = connect(url);
			try {
				// A non-200 status is reported as if there were no network, so callers cannot tell
				// the two apart.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new NoNetworkConnectedException();
				}
				InputStream in = conn.getInputStream();
				try {
					// This may return null when the body is not an image, which the caller must
					// handle.
					return Drawable.createFromStream(in, "src");
				} finally {
					in.close();
				}
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			throw new NoNetworkConnectedException();
		}
	}

	/**
	 * Opens a GET connection and makes the connection itself; the caller reads the status and
	 * the body, then disconnects.
	 */
	static HttpURLConnection connect(String url) throws IOException, NoNetworkConnectedException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Timeouts are in milliseconds: 10 s to connect and 15 s for each read. A read timeout
		// surfaces later as an IOException, not as NoNetworkConnectedException.
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		try {
			// Only this step is mapped to NoNetworkConnectedException. Status and body failures
			// after connecting stay IOException.
			conn.connect();
		} catch (IOException e) {
			// UnknownHostException, ConnectException, SocketTimeoutException and the like
			throw new NoNetworkConnectedException();
		}
		return conn;
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	static String readString(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// The bytes are decoded only once all are read, so a multi-byte UTF-8 character split
			// across two reads is not broken.
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}
}
