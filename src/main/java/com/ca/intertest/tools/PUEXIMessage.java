/*
 * Carries the user exit list as a single string after the base fields, written and read in the
 * same order.
 */
package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Reply id 34: the user exits as "NAME=index;NAME=index;...".
 */
public class PUEXIMessage extends DebugMessage {
	protected String uexilist;

	public PUEXIMessage() {
		super(34);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		putString(out, uexilist);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		uexilist = getString(in);
	}

	/**
	 * No parsing happens here; the NAME=index pairs stay as one string for callers to split.
	 */
	public String getUEXIList() { return uexilist; }
	public void setUEXIList(String s) { uexilist = s; }
}
