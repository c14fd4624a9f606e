package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Resumes the program. The caller sets the id: 10 resume, 11 resume at a chosen statement, 12 step
 * (submessage 1 step over, 2 step return, 0 step into).
 */
public class ExecuteMessage extends DebugMessage {
	protected int statement;

	public ExecuteMessage() {
		// Defaults to 10. A caller sets 11 or 12 through setMessageID, and decoding takes the id
		// from the header.
		super(10);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		out.writeInt(statement);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		statement = in.readInt();
	}

	public int getStatement() { return statement; }
	public void setStatement(int stmt) { statement = stmt; }
}
