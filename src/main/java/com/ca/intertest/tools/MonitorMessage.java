/*
 * Carries one on/off flag after the base fields, written and read in the same order.
 */
package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Starts or stops monitoring a program, terminal or transaction (request id 18).
 */
public class MonitorMessage extends DebugMessage {
	protected boolean enabled;

	public MonitorMessage() {
		super(18);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		// Takes one byte; readBoolean gives true for any nonzero byte.
		out.writeBoolean(enabled);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		enabled = in.readBoolean();
	}

	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean b) { enabled = b; }
}
