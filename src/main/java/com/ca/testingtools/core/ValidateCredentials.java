package com.ca.testingtools.core;

import com.ca.testingtools.common.TTException;

import java.util.HashMap;

/**
 * Checks the user and password of a TTServer with the server: command {@code validate} of service
 * {@code testingtools/utility}.
 */
public class ValidateCredentials {

	private final TTServer server;

	public ValidateCredentials(TTServer server) {
		this.server = server;
	}

	/**
	 * @param signon	send the user and password (the callers pass true)
	 * @return 0 if the server accepts the credentials, else the reply's error level, or 8 if the
	 *         request fails (no connection, or an HTTP status such as 401)
	 */
	public int run(boolean signon) {
		try {
			// Sends no parameters besides the command; any error level from the server is passed
			// through unchanged.
			return new ServerConnect(server, "testingtools/utility").connect("validate", new HashMap<String, Object>(), signon)
					.getErrorLevel();
		} catch (TTException e) {
			// Also reached on 401, because TTHttpException is a TTException, so the caller cannot
			// tell a refusal from a failed connection.
			return 8;
		}
	}
}
