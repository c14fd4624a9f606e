package com.ca.testingtools.common;

/**
 * The checked error of the server client: a failed request, a bad reply or a cancelled logon.
 */
public class TTException extends Exception {

	private static final long serialVersionUID = 1L;

	public TTException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying parser, I/O or HTTP error as the cause, so the error dialog can show
	 * it.
	 */
	public TTException(String message, Throwable cause) {
		super(message, cause);
	}
}
