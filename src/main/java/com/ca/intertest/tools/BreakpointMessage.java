/*
 * Holds the fields shared by every breakpoint request and encodes them after the base program and
 * file type. The order is the id as a long, the enabled and stop-after flags, the statement, the
 * paragraph, then an attribute count and key/value string pairs. A subclass calls super first and
 * then appends its own fields, so readFields must read in exactly the write order.
 */
package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Common breakpoint request data: host breakpoint id, enabled and stop-after flags, statement or
 * paragraph, and further marker attributes (condition, skip count, ...) by name. The submessage is
 * the sub-type.
 */
public abstract class BreakpointMessage extends DebugMessage {
	protected long breakpointID;
	protected boolean enabled;
	protected boolean stopAfter;
	protected int statement;
	protected String paragraph;
	/**
	 * A TreeMap, so attributes go on the wire sorted by name rather than in the order they were
	 * set.
	 */
	protected Map<String, String> attributes = new TreeMap<String, String>();

	protected BreakpointMessage(int id) {
		super(id);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		out.writeLong(breakpointID);
		out.writeBoolean(enabled);
		out.writeBoolean(stopAfter);
		out.writeInt(statement);
		putString(out, paragraph);
		out.writeInt(attributes.size());
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			putString(out, attribute.getKey());
			putString(out, attribute.getValue());
		}
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		breakpointID = in.readLong();
		enabled = in.readBoolean();
		stopAfter = in.readBoolean();
		statement = in.readInt();
		paragraph = getString(in);
		// Cleared first so a reused message holds only the decoded attributes; a count of zero or
		// less leaves the map empty.
		attributes.clear();
		// Java evaluates the put arguments left to right, so the key is read before the value,
		// matching the write; a repeated key keeps the later value.
		for (int n = in.readInt(); n > 0; n--)
			attributes.put(getString(in), getString(in));
	}

	public long getBreakpointID() { return breakpointID; }
	public void setBreakpointID(long id) { breakpointID = id; }
	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean b) { enabled = b; }
	public boolean isStopAfter() { return stopAfter; }
	public void setStopAfter(boolean b) { stopAfter = b; }
	public int getStatement() { return statement; }
	public void setStatement(int stmt) { statement = stmt; }
	public String getParagraph() { return paragraph; }
	public void setParagraph(String label) { paragraph = label; }
	public String getAttribute(String name) { return attributes.get(name); }
	/**
	 * String.valueOf turns a null value into the text "null".
	 */
	public void setAttribute(String name, Object value) { attributes.put(name, String.valueOf(value)); }
}
