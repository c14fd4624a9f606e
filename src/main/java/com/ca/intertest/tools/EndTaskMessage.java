/*
 * Reports the end of a task after the base fields as session id, return code and abend text, read
 * back in the same order; a null abend text travels as a -1 count.
 */
package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The task ended (reply id 4) with a return code, or 0xffff and the abend text.
 */
public class EndTaskMessage extends DebugMessage {
	protected int sessionID;
	/**
	 * An int, so 0xffff is held and sent as 65535.
	 */
	protected int returncode;
	protected String abendmessage;

	public EndTaskMessage() {
		super(4);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		out.writeInt(sessionID);
		out.writeInt(returncode);
		putString(out, abendmessage);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		sessionID = in.readInt();
		returncode = in.readInt();
		abendmessage = getString(in);
	}

	public int getSessionID() { return sessionID; }
	public void setSessionID(int id) { sessionID = id; }
	public int getReturncode() { return returncode; }
	public void setReturncode(int rc) { returncode = rc; }
	public String getAbendMessage() { return abendmessage; }
	public void setAbendMessage(String s) { abendmessage = s; }
}
