/*
 * Static registry through which login and logout outcomes reach any number of listeners, such as
 * LoginButton. Registration is synchronized on the class; each fire takes a snapshot under that
 * lock and then calls the listeners on the caller's thread without holding it, in the order they
 * were added.
 */
package com.mm.facebook;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Static lists of login and logout listeners; the on* methods call them in the order added.
 */
public class SessionEvents {

	/**
	 * LinkedList allows duplicates: a listener added twice fires twice, and remove drops only its
	 * first copy.
	 */
	private static final LinkedList<AuthListener> mAuthListeners = new LinkedList<AuthListener>();
	private static final LinkedList<LogoutListener> mLogoutListeners = new LinkedList<LogoutListener>();

	public static synchronized void addAuthListener(AuthListener listener) {
		mAuthListeners.add(listener);
	}

	public static synchronized void addLogoutListener(LogoutListener listener) {
		mLogoutListeners.add(listener);
	}

	public static synchronized void removeAuthListener(AuthListener listener) {
		mAuthListeners.remove(listener);
	}

	public static synchronized void removeLogoutListener(LogoutListener listener) {
		mLogoutListeners.remove(listener);
	}

	// Each fire walks a copy, so a listener may add listeners while being called.
	public static void onLoginSuccess() {
		for (AuthListener listener : authListeners()) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : authListeners()) {
			listener.onAuthFail(error);
		}
	}

	public static void onLogoutBegin() {
		for (LogoutListener l : logoutListeners()) {
			l.onLogoutBegin();
		}
	}

	public static void onLogoutFinish() {
		for (LogoutListener l : logoutListeners()) {
			l.onLogoutFinish();
		}
	}

	/**
	 * Because the snapshot is taken before any call, a listener removed during a fire still
	 * receives that fire.
	 */
	private static synchronized List<AuthListener> authListeners() {
		return new ArrayList<AuthListener>(mAuthListeners);
	}

	private static synchronized List<LogoutListener> logoutListeners() {
		return new ArrayList<LogoutListener>(mLogoutListeners);
	}

	public static interface AuthListener {

		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	public static interface LogoutListener {

		public void onLogoutBegin();

		public void onLogoutFinish();
	}
}
