package com.ca.intertest.tools;

/**
 * Asks for the user exits (id 20); the reply is a PUEXIMessage.
 */
public class GUEXIMessage extends DebugMessage {

	/**
	 * Adds no fields of its own; id 20 alone identifies the request on the wire.
	 */
	public GUEXIMessage() {
		super(20);
	}
}
