/*
 * Serialises the stop details after the base message fields: session id, three strings, date and
 * time, breakpoint id, type, dummy flag, statement and the two trace flags. readFields reads them
 * back in exactly that order, so a field added or moved in one method must be added or moved at
 * the same position in the other. The two trace flags override accessors of the base class, so
 * they can be read without a cast.
 */
package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The program stopped (reply id 1). The submessage is the reason: 1 and 4 entry, 6 abend, 10 and
 * 11 trace stops. Type 2 or 3 is a breakpoint hit with its id; id 128 is the initial breakpoint.
 */
public class BreakMessage extends DebugMessage {
	/** Long texts by break type. */
	public static String[] names = { "Break", "Program entry", "Unconditional breakpoint", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"Conditional breakpoint", "Initial breakpoint" }; //$NON-NLS-1$ //$NON-NLS-2$

	protected int sessionID;
	protected String text;
	protected String longtext;
	protected String dsname;
	/**
	 * Date and time are kept as the raw ints received; nothing here converts them.
	 */
	protected int date;
	protected int time;
	/**
	 * The breakpoint id goes over the wire as an eight-byte long, while the session id, date,
	 * time, type and statement are four-byte ints.
	 */
	protected long breakpointID;
	protected int type;
	/**
	 * Each boolean is written as a single byte.
	 */
	protected boolean dummy;
	protected int statement;
	protected boolean newStatementTrace;
	protected boolean statementTraceEnd;

	public BreakMessage() {
		super(1);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		out.writeInt(sessionID);
		putString(out, text);
		putString(out, longtext);
		putString(out, dsname);
		out.writeInt(date);
		out.writeInt(time);
		out.writeLong(breakpointID);
		out.writeInt(type);
		out.writeBoolean(dummy);
		out.writeInt(statement);
		out.writeBoolean(newStatementTrace);
		out.writeBoolean(statementTraceEnd);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		sessionID = in.readInt();
		text = getString(in);
		longtext = getString(in);
		dsname = getString(in);
		date = in.readInt();
		time = in.readInt();
		breakpointID = in.readLong();
		type = in.readInt();
		dummy = in.readBoolean();
		statement = in.readInt();
		newStatementTrace = in.readBoolean();
		statementTraceEnd = in.readBoolean();
	}

	public int getSessionID() { return sessionID; }
	public void setSessionID(int id) { sessionID = id; }
	public String getText() { return text; }
	public void setText(String s) { text = s; }
	public String getLongText() { return longtext; }
	public void setLongText(String s) { longtext = s; }
	public String getDSName() { return dsname; }
	public void setDSName(String s) { dsname = s; }
	public int getDate() { return date; }
	public void setDate(int d) { date = d; }
	public int getTime() { return time; }
	public void setTime(int t) { time = t; }
	public long getBreakpointID() { return breakpointID; }
	public void setBreakpointID(long id) { breakpointID = id; }
	public int getType() { return type; }
	public void setType(int t) { type = t; }
	public boolean isDummyBreakpoint() { return dummy; }
	public void setDummyBreakpoint(boolean b) { dummy = b; }
	public int getStatement() { return statement; }
	public void setStatement(int stmt) { statement = stmt; }
	/**
	 * This override lets code holding a plain DebugMessage read the trace flags.
	 */
	@Override
	public boolean isNewStatementTrace() { return newStatementTrace; }
	public void setNewStatementTrace(boolean b) { newStatementTrace = b; }
	/**
	 * Also an override of the base class accessor.
	 */
	@Override
	public boolean isStatementTraceEnd() { return statementTraceEnd; }
	public void setStatementTraceEnd(boolean b) { statementTraceEnd = b; }
}
