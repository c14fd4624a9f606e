package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sets a monitoring option on a program (id 7): the submessage is the option key, with two
 * parameters. The breakpoint id is the host object id of an option already set.
 */
public class MonitorOptionsMessage extends BreakpointMessage {
	protected String parameter1;
	protected String parameter2;

	public MonitorOptionsMessage(boolean enabled) {
		super(7);
		// Sets the inherited enabled field after super(7) has run.
		this.enabled = enabled;
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		putString(out, parameter1);
		putString(out, parameter2);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		parameter1 = getString(in);
		parameter2 = getString(in);
	}

	public void setParameter1(String s) { parameter1 = s; }
	public void setParameter2(String s) { parameter2 = s; }
	/**
	 * A breakpoint id of 0 means the option has no host object yet.
	 */
	public boolean hasOID() { return breakpointID != 0; }
}
