package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Reply id 33: the waiting jobs as fixed-column entries (job, step, owner, session token in hex,
 * program, ...) and a result code.
 */
public class QueueListMessage extends DebugMessage {
	protected int result;
	/**
	 * Starts empty so writeFields works before setEntries is called; a null array would fail on
	 * length.
	 */
	protected String[] entries = new String[0];

	public QueueListMessage() {
		super(33);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		out.writeInt(result);
		out.writeInt(entries.length);
		for (String entry : entries)
			putString(out, entry);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		result = in.readInt();
		// The array is sized from the count sent, so a count of 0 gives an empty array, not null.
		entries = new String[in.readInt()];
		for (int i = 0; i < entries.length; i++)
			entries[i] = getString(in);
	}

	public int getResult() { return result; }
	public void setResult(int rc) { result = rc; }
	public String[] getEntries() { return entries; }
	public void setEntries(String[] list) { entries = list; }
}
