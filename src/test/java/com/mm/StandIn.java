package com.mm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mm.facebook.FacebookHelper;

import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

/**
 * Test support: starts the stand-in server of stubs/server once per JVM and points the JVM's
 * proxy at it, so the app's own addresses reach it; waits on background threads.
 */
public class StandIn {
	private static Process server;

	public static synchronized void start() throws Exception {
		// Only the first call starts a server; later calls in the same JVM return here, and
		// synchronized keeps two callers from starting two.
		if (server != null) {
			return;
		}
		// Port 0 lets the system choose a free port; the socket is closed again so the server
		// process can bind that port itself.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		server = new ProcessBuilder("java", "stubs/server/StandInServer.java", String.valueOf(port))
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// This blocks until the server prints its first line; stderr is merged in, so a startup
		// error shows in the exception text.
		String line = out.readLine();
		if (line == null || !line.contains("listening")) {
			throw new IllegalStateException("stand-in server did not start: " + line);
		}
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				server.destroy();
			}
		});
		// Only the http.* properties are set, so plain HTTP goes through the server and HTTPS does
		// not.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** The first run of the launcher: loads the bundled data into the database. */
	public static void initApp() throws Exception {
		start();
		final InitiationActivity activity = Robolectric.buildActivity(InitiationActivity.class).setup().get();
		waitFor(() -> activity.findViewById(R.id.butStart).getVisibility() == View.VISIBLE);
	}

	/** Runs the movie update screen until it has stored the server's movies. */
	public static void updateMovies() throws Exception {
		start();
		final UpdateDialog dialog = Robolectric.buildActivity(UpdateDialog.class).setup().get();
		waitFor(() -> dialog.isFinishing());
	}

	/** Taps the login button of the settings screen and waits for the session. */
	public static void login() throws Exception {
		start();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.login).performClick();
		waitFor(() -> FacebookHelper.getAccessToken(setting) != null);
	}

	/** Runs the main looper until the condition holds, while background threads work. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The limit is 20 seconds. The condition is checked after each idle, so work the
		// background threads posted to the main looper has run first.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(50);
		}
	}

	/** The visible texts of a view tree, one a line, as the screen shows them. */
	public static String screenText(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// GONE and INVISIBLE views are skipped with their whole subtree; empty texts add no blank
		// lines.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), sb);
			}
		}
	}
}
