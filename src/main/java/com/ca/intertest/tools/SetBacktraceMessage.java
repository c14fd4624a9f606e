package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Switches tracing for a program (id 14): submessage 4 statement trace on, 8 off, 1 data monitor
 * on, 2 off. CICS requests carry the user and terminal id.
 */
public class SetBacktraceMessage extends DebugMessage {
	protected String userID;
	protected String termID;

	public SetBacktraceMessage() {
		super(14);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		// Both ids are always written, so the layout is fixed; readFields reads them in this
		// order.
		putString(out, userID);
		putString(out, termID);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		userID = getString(in);
		termID = getString(in);
	}

	public void setUserID(String s) { userID = s; }
	public void setTermID(String s) { termID = s; }
}
