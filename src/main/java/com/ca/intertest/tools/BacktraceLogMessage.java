/*
 * Encodes the trace as a record count followed by each record's program, first statement, sequence
 * number and number, and decodes that same layout into the list. The linenumber and text fields
 * never go over the wire.
 */
package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The statement trace (reply id 3): executed statements in order with ascending sequence numbers.
 */
public class BacktraceLogMessage extends DebugMessage {
	protected List<TraceLogRecord> records = new ArrayList<TraceLogRecord>();

	/** One traced statement; linenumber and text are filled in by the viewer. */
	public class TraceLogRecord {
		public String program;
		public int firstStatement;
		public long seqnumber;
		public int number;
		public int linenumber;
		public String text;

		@Override
		public String toString() {
			// Only program and first statement, so program ABC at statement 12 prints "ABC 12".
			return program + " " + firstStatement; //$NON-NLS-1$
		}
	}

	public BacktraceLogMessage() {
		super(3);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		out.writeInt(records.size());
		for (TraceLogRecord record : records) {
			putString(out, record.program);
			out.writeInt(record.firstStatement);
			out.writeLong(record.seqnumber);
			out.writeInt(record.number);
		}
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		// Cleared first so reading into a reused message replaces earlier records instead of
		// appending to them.
		records.clear();
		// Counts down from the count read off the stream; zero or a negative count yields an empty
		// list.
		for (int n = in.readInt(); n > 0; n--) {
			TraceLogRecord record = new TraceLogRecord();
			record.program = getString(in);
			record.firstStatement = in.readInt();
			record.seqnumber = in.readLong();
			record.number = in.readInt();
			records.add(record);
		}
	}

	/**
	 * The live list is returned, so a viewer filling in linenumber and text changes this message's
	 * records.
	 */
	public List<TraceLogRecord> getLogRecords() { return records; }
}
