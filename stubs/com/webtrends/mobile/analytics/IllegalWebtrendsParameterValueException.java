/*
 * Stand-in for the Webtrends mobile analytics SDK: thrown when an event lacks its path or name.
 */
package com.webtrends.mobile.analytics;

public class IllegalWebtrendsParameterValueException extends Exception {

	private static final long serialVersionUID = 1L;

	public IllegalWebtrendsParameterValueException(String message) {
		super(message);
	}
}
