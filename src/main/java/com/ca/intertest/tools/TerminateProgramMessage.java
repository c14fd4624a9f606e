package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Ends the program stopped at the break (id 9, submessage 1, sent without waiting for a reply);
 * with an abend code the program abends with that code.
 */
public class TerminateProgramMessage extends DebugMessage {
	protected String abendcode;

	public TerminateProgramMessage() throws ITException {
		super(9);
		// Every instance is submessage 1, so callers never set it.
		setSubmessageID(1);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		// The abend code follows the base fields; readFields() reads it back in the same position.
		putString(out, abendcode);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		abendcode = getString(in);
	}

	public String getABENDCode() { return abendcode; }
	public void setABENDCode(String code) { abendcode = code; }
}
