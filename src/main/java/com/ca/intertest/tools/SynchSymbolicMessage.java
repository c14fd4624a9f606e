package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Symbolic synchronization request and answer (id 44). Submessage 5 asks for the candidates of a
 * program, 1 names the selected data set (1-based selection), 2 runs without a symbolic, 3 stops
 * monitoring.
 */
public class SynchSymbolicMessage extends DebugMessage {
	protected int selection;
	protected String ddname;
	protected String dsn;
	protected int date;
	protected int time;

	public SynchSymbolicMessage() {
		super(44);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		out.writeInt(selection);
		putString(out, ddname);
		putString(out, dsn);
		out.writeInt(date);
		out.writeInt(time);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		selection = in.readInt();
		ddname = getString(in);
		dsn = getString(in);
		date = in.readInt();
		time = in.readInt();
	}

	/**
	 * The value is 1-based for submessage 1, so 1 selects the first candidate.
	 */
	public void setSelection(int index) { selection = index; }
	public void setDDName(String s) { ddname = s; }
	public String getDSN() { return dsn; }
	public void setDSN(String s) { dsn = s; }
	public int getDate() { return date; }
	public void setDate(int d) { date = d; }
	public int getTime() { return time; }
	public void setTime(int t) { time = t; }
}
