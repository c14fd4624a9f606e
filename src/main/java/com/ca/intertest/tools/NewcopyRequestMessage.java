package com.ca.intertest.tools;

/**
 * CICS NEWCOPY of the program (id 21).
 */
public class NewcopyRequestMessage extends DebugMessage {

	public NewcopyRequestMessage() {
		// Adds no fields of its own; id 21 alone identifies the request on the wire.
		super(21);
	}
}
