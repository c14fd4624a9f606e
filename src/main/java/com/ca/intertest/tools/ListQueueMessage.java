package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Lists the batch jobs waiting for a debugger (id 31); with a selected entry and the session id it
 * attaches to that job. Submessage 1 = PL/I.
 */
public class ListQueueMessage extends DebugMessage {
	protected String userid;
	protected int uid;
	protected String selection;

	public ListQueueMessage() {
		super(31);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		// Order userid, uid, selection must match readFields.
		putString(out, userid);
		out.writeInt(uid);
		putString(out, selection);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		userid = getString(in);
		uid = in.readInt();
		selection = getString(in);
	}

	public void setUserid(String s) { userid = s; }
	public int getUID() { return uid; }
	public void setUID(int id) { uid = id; }
	/**
	 * Setting an entry turns the list request into an attach to that job.
	 */
	public String getSelection() { return selection; }
	public void setSelection(String entry) { selection = entry; }
}
