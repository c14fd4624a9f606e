/*
 * Encodes the call trace after the base fields as a record count, then each record's program
 * string and int statement, and decodes it back into a list in the same order.
 */
package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The call trace (reply id 37): the calls in order, each with its program and statement.
 */
public class CallTraceListMessage extends DebugMessage {
	protected List<CallLogRecord> records = new ArrayList<CallLogRecord>();

	public static class CallLogRecord {
		protected String program;
		protected int statement;

		public CallLogRecord(String program, int statement) {
			this.program = program;
			this.statement = statement;
		}

		public String getProgram() { return program; }
		public int getStatement() { return statement; }
	}

	public CallTraceListMessage() {
		super(37);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		out.writeInt(records.size());
		for (CallLogRecord record : records) {
			putString(out, record.program);
			out.writeInt(record.statement);
		}
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		// Cleared before decoding so no records from an earlier read remain.
		records.clear();
		// The CallLogRecord arguments are evaluated left to right, so the program is read before
		// the statement, as written.
		for (int n = in.readInt(); n > 0; n--)
			records.add(new CallLogRecord(getString(in), in.readInt()));
	}

	/**
	 * Returns the list itself, so records a caller adds here are encoded on the next write.
	 */
	public List<CallLogRecord> getLogRecords() { return records; }
}
