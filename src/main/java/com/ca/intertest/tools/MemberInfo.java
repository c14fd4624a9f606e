/*
 * Represents one directory entry and provides the static put/get pair that serialises it. put
 * writes a presence flag first, so a null entry round-trips as null. get rebuilds the entry with a
 * fresh HashMap.
 */
package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Directory information of one member: name, date, time and further attributes by name.
 */
public class MemberInfo {
	protected Map<String, String> attributes;
	protected String member;
	protected int date;
	protected int time;

	/**
	 * The map is kept as given, not copied, and getAttributes returns that same instance, so
	 * outside changes to it show here.
	 */
	public MemberInfo(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	public Map<String, String> getAttributes() { return attributes; }
	public String getMember() { return member; }
	public void setMember(String name) { member = name; }
	public int getDate() { return date; }
	public void setDate(int d) { date = d; }
	public int getTime() { return time; }
	public void setTime(int t) { time = t; }

	/** Writes a flag for null, then name, date, time and attributes. */
	static void put(DataOutputStream out, MemberInfo info) throws IOException {
		out.writeBoolean(info != null);
		if (info == null)
			return;
		DebugMessage.putString(out, info.member);
		out.writeInt(info.date);
		out.writeInt(info.time);
		// The count goes before the pairs so that get knows how many key/value strings to read.
		// attributes must not be null at this point.
		out.writeInt(info.attributes.size());
		for (Map.Entry<String, String> attribute : info.attributes.entrySet()) {
			DebugMessage.putString(out, attribute.getKey());
			DebugMessage.putString(out, attribute.getValue());
		}
	}

	static MemberInfo get(DataInputStream in) throws IOException {
		if (!in.readBoolean())
			return null;
		MemberInfo info = new MemberInfo(new HashMap<String, String>());
		info.member = DebugMessage.getString(in);
		info.date = in.readInt();
		info.time = in.readInt();
		for (int n = in.readInt(); n > 0; n--)
			info.attributes.put(DebugMessage.getString(in), DebugMessage.getString(in));
		return info;
	}
}
