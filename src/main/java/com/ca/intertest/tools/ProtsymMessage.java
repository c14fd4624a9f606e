/*
 * Carries a data set name and its member list. The list is written as a count word followed by
 * each member through MemberInfo.
 */
package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply id 28: the members of a symbolic listing data set.
 */
public class ProtsymMessage extends DebugMessage {
	protected String dsn;
	protected List<MemberInfo> members = new ArrayList<MemberInfo>();

	public ProtsymMessage() {
		super(28);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		putString(out, dsn);
		out.writeInt(members.size());
		// Null entries are allowed: MemberInfo.put writes only a false flag for them, and get
		// returns null in their place.
		for (MemberInfo member : members)
			MemberInfo.put(out, member);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		dsn = getString(in);
		// Clearing first makes a read replace the members, so decoding into a reused object does
		// not append to an older list.
		members.clear();
		for (int n = in.readInt(); n > 0; n--)
			members.add(MemberInfo.get(in));
	}

	public String getDSN() { return dsn; }
	public void setDSN(String s) { dsn = s; }
	public List<MemberInfo> getMembers() { return members; }
}
