package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The host asks which symbolic listing to use for a program (reply id 45). It carries the
 * program's compile date and time and the candidate data sets; the client answers with a
 * SynchSymbolicMessage.
 */
public class SynchronizeMessage extends DebugMessage {
	protected int sessionID;
	protected int date;
	protected int time;
	protected List<SynchProtsym> protsyms = new ArrayList<SynchProtsym>();

	/** One candidate symbolic data set. */
	public class SynchProtsym {
		protected String ddname;
		protected String dsn;
		protected int date;
		protected int time;

		public SynchProtsym(String ddname, String dsn, int date, int time) {
			this.ddname = ddname;
			this.dsn = dsn;
			this.date = date;
			this.time = time;
		}

		/** Its date and time match the program's. */
		public boolean isExact() {
			// Both values must be equal. A candidate matches only the message it was read with.
			return date == SynchronizeMessage.this.date && time == SynchronizeMessage.this.time;
		}

		public String getDDName() { return ddname; }
		public String getDSN() { return dsn; }
		public int getDate() { return date; }
		public int getTime() { return time; }
	}

	public SynchronizeMessage() {
		super(45);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		out.writeInt(sessionID);
		out.writeInt(date);
		out.writeInt(time);
		out.writeInt(protsyms.size());
		for (SynchProtsym prot : protsyms) {
			putString(out, prot.ddname);
			putString(out, prot.dsn);
			out.writeInt(prot.date);
			out.writeInt(prot.time);
		}
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		sessionID = in.readInt();
		date = in.readInt();
		time = in.readInt();
		// Clearing keeps a reread from appending to the old candidates. A count of 0 or less
		// leaves the list empty.
		protsyms.clear();
		for (int n = in.readInt(); n > 0; n--)
			protsyms.add(new SynchProtsym(getString(in), getString(in), in.readInt(), in.readInt()));
	}

	public int getSessionID() { return sessionID; }
	public void setSessionID(int id) { sessionID = id; }
	public void setDate(int d) { date = d; }
	public void setTime(int t) { time = t; }
	/** The program has no compile date, so any single candidate is taken. */
	public boolean isZeroDate() { return date == 0; }
	public List<SynchProtsym> getProtsyms() { return protsyms; }
}
