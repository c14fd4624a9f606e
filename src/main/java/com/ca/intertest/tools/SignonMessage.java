/*
 * Holds the sign-on user id and password and moves them after the base fields, user id before
 * password, in the same order on write and read.
 */
package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Signs on (id 35) with a user id and password; the submessage is the password encryption code.
 */
public class SignonMessage extends DebugMessage {
	protected String userid;
	protected String password;

	public SignonMessage() {
		super(35);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		putString(out, userid);
		// The password is written exactly as set; this class applies no encoding to it.
		putString(out, password);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		userid = getString(in);
		password = getString(in);
	}

	public String getUserid() { return userid; }
	public void setUserid(String s) { userid = s; }
	public String getPassword() { return password; }
	public void setPassword(String s) { password = s; }
}
