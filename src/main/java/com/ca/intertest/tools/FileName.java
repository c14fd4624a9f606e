package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A typed data set name; type 1 is the JCL file of a batch session.
 */
public class FileName {
	protected byte type;
	protected String dsn;

	public FileName(byte type, String dsn) {
		this.type = type;
		this.dsn = dsn;
	}

	public String getDSN() { return dsn; }

	/** Writes a flag for null, then type and name. */
	static void put(DataOutputStream out, FileName f) throws IOException {
		// The flag comes before the fields, so a null name decodes as null.
		out.writeBoolean(f != null);
		if (f != null) {
			out.writeByte(f.type);
			DebugMessage.putString(out, f.dsn);
		}
	}

	static FileName get(DataInputStream in) throws IOException {
		// The type byte is read before the name, the same order put writes them.
		return in.readBoolean() ? new FileName(in.readByte(), DebugMessage.getString(in)) : null;
	}
}
