package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * One control section of a load module: the name to monitor and a comment, which is not empty
 * when the section is left out.
 */
public class CSect {
	protected String monitorname;
	protected String comment;

	public CSect(String monitorname, String comment) {
		this.monitorname = monitorname;
		this.comment = comment;
	}

	public String getMonitorName() { return monitorname; }
	public String getComment() { return comment; }

	/**
	 * The count comes first, then name and comment for each section. get reads them back in this
	 * order.
	 */
	static void put(DataOutputStream out, List<CSect> csects) throws IOException {
		out.writeInt(csects.size());
		for (CSect csect : csects) {
			DebugMessage.putString(out, csect.monitorname);
			DebugMessage.putString(out, csect.comment);
		}
	}

	static void get(DataInputStream in, List<CSect> csects) throws IOException {
		// The list's contents are replaced, not added to. A count of zero or less leaves it empty.
		csects.clear();
		for (int n = in.readInt(); n > 0; n--)
			csects.add(new CSect(DebugMessage.getString(in), DebugMessage.getString(in)));
	}
}
