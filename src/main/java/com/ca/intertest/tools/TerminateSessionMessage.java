package com.ca.intertest.tools;

/**
 * Ends the CICS conversation on the host (id 16).
 */
public class TerminateSessionMessage extends DebugMessage {

	/**
	 * Only the base fields are sent; there is no body.
	 */
	public TerminateSessionMessage() {
		super(16);
	}
}
