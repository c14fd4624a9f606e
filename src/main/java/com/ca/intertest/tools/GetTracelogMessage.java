package com.ca.intertest.tools;

/**
 * Asks for the statement back trace (id 13); the reply holds a BacktraceLogMessage.
 */
public class GetTracelogMessage extends DebugMessage {

	/**
	 * Adds no fields of its own; id 13 alone identifies the request on the wire.
	 */
	public GetTracelogMessage() {
		super(13);
	}
}
