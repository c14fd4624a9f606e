package com.ca.intertest.tools;

/**
 * Asks the CICS system for its version and register capabilities (id 19).
 */
public class INQSYSMessage extends DebugMessage {

	public INQSYSMessage() {
		// Adds no fields of its own; id 19 alone identifies the request on the wire.
		super(19);
	}
}
