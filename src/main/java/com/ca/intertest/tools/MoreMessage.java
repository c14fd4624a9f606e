package com.ca.intertest.tools;

/**
 * Ends a reply packet when another packet of the same reply follows.
 */
public class MoreMessage extends DebugMessage {

	public MoreMessage() {
		// Has no fields; its presence alone says another packet of the reply follows.
		super(50);
	}
}
