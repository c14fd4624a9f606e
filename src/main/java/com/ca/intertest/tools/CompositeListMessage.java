/*
 * Encodes a list of CSects after the base fields through CSect.put and CSect.get, which write a
 * count and then each name and comment.
 */
package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply id 41: the CSects of a composite load module.
 */
public class CompositeListMessage extends DebugMessage {
	protected List<CSect> csects = new ArrayList<CSect>();

	public CompositeListMessage() {
		super(41);
	}

	/**
	 * Lets a subclass reuse this CSect list layout under another message id.
	 */
	protected CompositeListMessage(int id) {
		super(id);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		CSect.put(out, csects);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		CSect.get(in, csects);
	}

	public List<CSect> getCSects() { return csects; }
}
