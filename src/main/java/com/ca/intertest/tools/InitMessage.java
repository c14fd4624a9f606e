/*
 * Holds the session description sent in either direction and serialises it field by field after
 * the base message fields. writeFields and readFields share one fixed order. The network address
 * is declared first but travels last, through putBytes and getBytes.
 */
package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Describes the session (id 26): project type (1 CICS, 2 batch), CICS user, terminal and applid,
 * batch options, the local address and the session id. From the host, submessage 4 starts a debug
 * session; the client answers with submessage 5 and the same session id.
 */
public class InitMessage extends DebugMessage {
	protected byte iptype;
	/**
	 * Starts as four zero bytes. readFields replaces the array with whatever getBytes returns, so
	 * after a read its length follows the stream, not this default.
	 */
	protected byte[] IPAddress = new byte[4];
	protected int sessionID;
	protected short projecttype;
	protected String userid;
	protected String termid;
	protected String applid;
	protected FileName jclfile;
	protected boolean pli;
	protected boolean forceASM;
	protected String endevorfile;

	public InitMessage() {
		super(26);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		// Field order here is the layout: sessionID comes first, and iptype and IPAddress come
		// after endevorfile. Reordering either method alone misaligns every field that follows.
		super.writeFields(out);
		out.writeInt(sessionID);
		out.writeShort(projecttype);
		putString(out, userid);
		putString(out, termid);
		putString(out, applid);
		FileName.put(out, jclfile);
		out.writeBoolean(pli);
		out.writeBoolean(forceASM);
		putString(out, endevorfile);
		out.writeByte(iptype);
		putBytes(out, IPAddress);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		sessionID = in.readInt();
		projecttype = in.readShort();
		userid = getString(in);
		termid = getString(in);
		applid = getString(in);
		jclfile = FileName.get(in);
		pli = in.readBoolean();
		forceASM = in.readBoolean();
		endevorfile = getString(in);
		iptype = in.readByte();
		IPAddress = getBytes(in);
	}

	public int getSessionID() { return sessionID; }
	public void setSessionID(int id) { sessionID = id; }
	public short getProjecttype() { return projecttype; }
	public void setProjecttype(short type) { projecttype = type; }
	public void setUserid(String s) { userid = s; }
	public void setTermid(String s) { termid = s; }
	public String getApplid() { return applid; }
	public void setApplid(String s) { applid = s; }
	public void setJCLFile(FileName f) { jclfile = f; }
	public void setPLI(boolean b) { pli = b; }
	public void setForceASM(boolean b) { forceASM = b; }
	public void setEndevorFile(String s) { endevorfile = s; }
}
