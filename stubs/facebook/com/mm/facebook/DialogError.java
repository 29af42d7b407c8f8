// Plain stand-in for Facebook's old Android SDK (a sign-in service that can't be had here),
// used by runs and tests.
package com.mm.facebook;

/**
 * A failure to reach Facebook while signing in or posting (network or unreadable answer).
 */
public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
