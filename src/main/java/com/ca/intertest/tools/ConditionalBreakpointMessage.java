package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Request id 2: a conditional breakpoint; sub-type 2 statement, 4 global, 1 other.
 */
public class ConditionalBreakpointMessage extends BreakpointMessage {
	/**
	 * Sent after all the common breakpoint fields.
	 */
	protected boolean cics;

	public ConditionalBreakpointMessage() {
		super(2);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		// Written last and read last, after the base and breakpoint fields.
		out.writeBoolean(cics);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		cics = in.readBoolean();
	}

	/** The marker's "CICS" attribute: true only for Boolean.TRUE. */
	public void setIsCICS(Object value) { cics = Boolean.TRUE.equals(value); }
}
