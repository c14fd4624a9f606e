package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Turns statement execution counting on (submessage 1) or off (2) for a program (id 36); CICS
 * requests carry the user and terminal id.
 */
public class ExecutionCountsMessage extends DebugMessage {
	protected String userId;
	protected String termId;

	public ExecutionCountsMessage() {
		super(36);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		// Both ids are always written. A null id is written as count -1.
		putString(out, userId);
		putString(out, termId);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		userId = getString(in);
		termId = getString(in);
	}

	public void setUserId(String s) { userId = s; }
	public void setTermId(String s) { termId = s; }
}
