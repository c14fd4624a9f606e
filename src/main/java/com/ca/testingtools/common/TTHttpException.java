package com.ca.testingtools.common;

/**
 * A request the server answered with an HTTP status other than 2xx (404: no such service).
 */
public class TTHttpException extends TTException {

	private static final long serialVersionUID = 1L;

	private final int httpStatusCode;

	public TTHttpException(int httpStatusCode, String message) {
		super(message);
		// The status is kept apart from the message so callers can test it, e.g. 401 for rejected
		// credentials.
		this.httpStatusCode = httpStatusCode;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}
}
