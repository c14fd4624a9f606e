/*
 * Carries one container's description after the base fields: channel, address as a long,
 * container, code page and current flag. Then comes a segment count and, for each segment, its
 * characters, address and length. The three segment lists run in parallel, so index i of each
 * describes the same segment; addSegment appends to all three at once to keep them in step.
 */
package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply id 40: one container of a CICS channel, with its code page, current flag and data
 * segments (characters, address, length).
 */
public class ChannelReturnMessage extends DebugMessage {
	protected String channel;
	protected MFAddress address;
	protected String container;
	protected String codepage;
	protected int currflag;
	/**
	 * Aligned by index with segaddrs and seglengths; writeFields takes the count from this list
	 * and reads the other two at the same index.
	 */
	protected List<String> segchars = new ArrayList<String>();
	protected List<MFAddress> segaddrs = new ArrayList<MFAddress>();
	protected List<Integer> seglengths = new ArrayList<Integer>();

	public ChannelReturnMessage() {
		super(40);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		putString(out, channel);
		// A null address is written as 0, so it decodes as an MFAddress built from 0, not as null.
		out.writeLong(address == null ? 0 : address.address);
		putString(out, container);
		putString(out, codepage);
		out.writeInt(currflag);
		out.writeInt(segchars.size());
		for (int i = 0; i < segchars.size(); i++) {
			putString(out, segchars.get(i));
			out.writeLong(segaddrs.get(i).address);
			out.writeInt(seglengths.get(i));
		}
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		channel = getString(in);
		address = new MFAddress(in.readLong());
		container = getString(in);
		codepage = getString(in);
		currflag = in.readInt();
		// All three lists are emptied before decoding, so appended segments start at index 0 and
		// stay aligned.
		segchars.clear();
		segaddrs.clear();
		seglengths.clear();
		for (int n = in.readInt(); n > 0; n--)
			addSegment(getString(in), new MFAddress(in.readLong()), in.readInt());
	}

	public String getChannel() { return channel; }
	public void setChannel(String s) { channel = s; }
	public MFAddress getAddress() { return address; }
	public void setAddress(MFAddress a) { address = a; }
	public String getContainer() { return container; }
	public void setContainer(String s) { container = s; }
	public String getCodePage() { return codepage; }
	public void setCodePage(String s) { codepage = s; }
	public int getCurrFlag() { return currflag; }
	public void setCurrFlag(int flag) { currflag = flag; }
	public List<String> getSegChars() { return segchars; }
	public List<MFAddress> getSegAddrs() { return segaddrs; }
	public List<Integer> getSegLengths() { return seglengths; }
	/**
	 * Counts segments by seglengths, which equals the size of segchars while the lists stay
	 * aligned.
	 */
	public int getsegmentCount() { return seglengths.size(); }

	public void addSegment(String chars, MFAddress addr, int length) {
		segchars.add(chars);
		segaddrs.add(addr);
		seglengths.add(length);
	}
}
