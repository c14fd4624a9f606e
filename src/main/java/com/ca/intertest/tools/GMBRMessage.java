/*
 * Requests one member after the base fields. The member description comes first, encoded through
 * MemberInfo.put and MemberInfo.get, followed by the data set name and the selected date and time
 * as ints. readFields takes them back in the same order.
 */
package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Gets one listing member (id 27), optionally the version of the selected date and time.
 */
public class GMBRMessage extends DebugMessage {
	protected MemberInfo memberinfo;
	protected String dsn;
	/**
	 * Both default to 0 when not set and are sent as they are.
	 */
	protected int selecteddate;
	protected int selectedtime;

	public GMBRMessage() {
		super(27);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		MemberInfo.put(out, memberinfo);
		putString(out, dsn);
		out.writeInt(selecteddate);
		out.writeInt(selectedtime);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		memberinfo = MemberInfo.get(in);
		dsn = getString(in);
		selecteddate = in.readInt();
		selectedtime = in.readInt();
	}

	public MemberInfo getMemberinfo() { return memberinfo; }
	public void setMemberinfo(MemberInfo m) { memberinfo = m; }
	public String getDSN() { return dsn; }
	public void setDSN(String s) { dsn = s; }
	public void setSelectedDate(int d) { selecteddate = d; }
	public void setSelectedTime(int t) { selectedtime = t; }
}
