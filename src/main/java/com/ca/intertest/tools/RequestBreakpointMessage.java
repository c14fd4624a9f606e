package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Request id 4: breaks when the program issues one of the given commands. rbp_type bits: 0x88
 * from the marker, 0x40 terminal, 0x20 transaction; batch is 8. The breakpoint id is chosen here
 * and names the breakpoint on the host once it is accepted.
 */
public class RequestBreakpointMessage extends BreakpointMessage {
	/**
	 * Starts at the class load time in milliseconds and grows by 1 per id, so ids within one run
	 * never repeat.
	 */
	private static long lastID = System.currentTimeMillis();

	protected int rbp_type;
	protected short[] rbp_codes = new short[0];

	public RequestBreakpointMessage() {
		this(nextID());
	}

	public RequestBreakpointMessage(long id) {
		super(4);
		// Sets the inherited breakpointID after super(4) has run.
		breakpointID = id;
	}

	/**
	 * Synchronized so constructors on different threads never get the same id.
	 */
	private static synchronized long nextID() {
		return ++lastID;
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		out.writeInt(rbp_type);
		// Count first, then one short per code; readFields sizes its array from the count.
		out.writeInt(rbp_codes.length);
		for (short code : rbp_codes)
			out.writeShort(code);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		rbp_type = in.readInt();
		rbp_codes = new short[in.readInt()];
		for (int i = 0; i < rbp_codes.length; i++)
			rbp_codes[i] = in.readShort();
	}

	/**
	 * Bits combine, so 0x40 | 0x20 = 0x60 selects terminal and transaction.
	 */
	public void setRbp_type(int type) { rbp_type = type; }
	public short[] getRbp_codes() { return rbp_codes; }
	public void setRbp_codes(short[] codes) { rbp_codes = codes; }
}
