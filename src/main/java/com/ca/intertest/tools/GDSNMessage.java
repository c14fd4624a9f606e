package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Names a data set (id 25): lists its members (the reply is a ProtsymMessage) or adds it as a
 * symbolic data set for a batch job. Submessage 1 Endevor, 257 Endevor with forced ASM.
 */
public class GDSNMessage extends DebugMessage {
	protected String dsname;

	public GDSNMessage() {
		super(25);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		// The data set name follows the base fields. A null name is written as count -1.
		putString(out, dsname);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		dsname = getString(in);
	}

	public String getDSName() { return dsname; }
	public void setDSName(String dsn) { dsname = dsn; }
}
