package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The CICS "step after" option (id 8), sent before the step in the same packet.
 */
public class StepSetMessage extends DebugMessage {
	protected boolean after;

	public StepSetMessage() {
		super(8);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		out.writeBoolean(after);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		after = in.readBoolean();
	}

	public void setAfter(boolean stepAfter) { after = stepAfter; }
}
