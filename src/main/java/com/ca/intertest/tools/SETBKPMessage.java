package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Reply id 6 to a set-breakpoint request: the host's id for the breakpoint. Its sequence number is
 * that of the request.
 */
public class SETBKPMessage extends DebugMessage {
	protected long breakpointID;

	public SETBKPMessage() {
		super(6);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		// Written as a full 8-byte long, the same type as the ids RequestBreakpointMessage
		// assigns.
		out.writeLong(breakpointID);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		breakpointID = in.readLong();
	}

	public long getBreakpointID() { return breakpointID; }
	public void setBreakpointID(long id) { breakpointID = id; }
}
