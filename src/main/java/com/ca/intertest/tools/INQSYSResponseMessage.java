/*
 * Carries the host's answer to the system inquiry. writeFields and readFields move three values
 * after the base fields, in the same order on both sides.
 */
package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Reply id 48: the system version, whether AFP floating point registers are there and whether
 * registers are 64 bits wide.
 */
public class INQSYSResponseMessage extends DebugMessage {
	protected String systemversion;
	protected boolean afloat;
	protected boolean wideregs;

	public INQSYSResponseMessage() {
		super(48);
	}

	/**
	 * This order is the wire layout: base fields, the version string, then the two flags at one
	 * byte each. readFields must take them in exactly this order, or every later field shifts.
	 */
	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		putString(out, systemversion);
		out.writeBoolean(afloat);
		out.writeBoolean(wideregs);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		systemversion = getString(in);
		afloat = in.readBoolean();
		wideregs = in.readBoolean();
	}

	public String getSystemVersion() { return systemversion; }
	public void setSystemVersion(String s) { systemversion = s; }
	public boolean isAFloat() { return afloat; }
	public void setAFloat(boolean b) { afloat = b; }
	public boolean isWideRegs() { return wideregs; }
	public void setWideRegs(boolean b) { wideregs = b; }
}
