package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sysplex enquiry (id 51 both ways): which server port serves an IP address. The reply carries the
 * port, or the sysplex port when that is empty.
 */
public class BlsEnqMessage extends DebugMessage {
	protected String enqid;
	protected String localhost;
	protected String port;
	protected String sysplexport;

	public BlsEnqMessage() {
		super(51);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		// All four strings go both ways in this order, mirrored by readFields. A request sets
		// enqid and localhost, and a reply fills port or sysplexport.
		putString(out, enqid);
		putString(out, localhost);
		putString(out, port);
		putString(out, sysplexport);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		enqid = getString(in);
		localhost = getString(in);
		port = getString(in);
		sysplexport = getString(in);
	}

	public void setEnqId(String id) { enqid = id; }
	public void setLocalHost(String ipAddress) { localhost = ipAddress; }
	public String getPort() { return port; }
	public void setPort(String s) { port = s; }
	public String getSysplexPort() { return sysplexport; }
	public void setSysplexPort(String s) { sysplexport = s; }
}
