package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A storage or data request (id 24); the type is the submessage. Type 4 with core command
 * "CHANNEL" asks for the channels and containers of the task.
 */
public class DataRequestMessage extends DebugMessage {
	protected int datalength;
	protected String corecmd;

	public DataRequestMessage(short type) {
		super(24);
		// The type becomes the submessage id directly, without the range check that
		// setSubmessageID applies.
		submessageID = type;
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		// The data length, then the core command, follow the base fields. A null command is
		// written as count -1.
		out.writeInt(datalength);
		putString(out, corecmd);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		datalength = in.readInt();
		corecmd = getString(in);
	}

	public int getDataLength() { return datalength; }
	public void setDataLength(int n) { datalength = n; }
	public String getCoreCmd() { return corecmd; }
	public void setCoreCmd(String cmd) { corecmd = cmd; }
}
