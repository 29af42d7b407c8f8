// Plain stand-in for Facebook's old Android SDK (a sign-in service that can't be had here),
// used by runs and tests.
package com.mm.facebook;

/**
 * An error answered by the Graph API (an "error" object or a "false" answer).
 */
public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
