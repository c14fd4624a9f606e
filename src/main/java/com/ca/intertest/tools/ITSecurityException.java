package com.ca.intertest.tools;

/**
 * A sign-on or credential failure.
 */
public class ITSecurityException extends ITException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Extends ITException, so handlers of ITException also catch sign-on failures.
	 */
	public ITSecurityException(String message) {
		super(message);
	}
}
