/*
 * Stand-in for the old Facebook Android SDK (a sign-in service): an error answered by the Graph API.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
