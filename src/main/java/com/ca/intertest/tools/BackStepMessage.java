/*
 * Adds one int, the step count, after the base message fields; readFields must read it at the same
 * position writeFields puts it.
 */
package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Moves the back-trace pointer (id 15) by count statements: submessage 4 back, 8 forward.
 */
public class BackStepMessage extends DebugMessage {
	protected int count;

	public BackStepMessage() {
		super(15);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		// Written as four bytes after the base fields.
		out.writeInt(count);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		count = in.readInt();
	}

	public int getCount() { return count; }
	public void setCount(int n) { count = n; }
}
