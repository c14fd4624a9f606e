package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A host file given by the parameters of a file server request; "dsn" and "member" name it.
 */
public class FileNameExtended extends FileName {
	protected Map<String, Object> parms;

	public FileNameExtended(Map<String, Object> parms) {
		// The type is always 0 here. A missing "dsn" parameter gives an empty name.
		super((byte) 0, String.valueOf(parms.getOrDefault("dsn", ""))); //$NON-NLS-1$ //$NON-NLS-2$
		this.parms = parms;
	}

	public String getMemberName() {
		return String.valueOf(parms.getOrDefault("member", "")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public Map<String, Object> getParms() { return parms; }

	/** Writes a flag for null, then the parameters as name/value strings. */
	static void put(DataOutputStream out, FileNameExtended f) throws IOException {
		out.writeBoolean(f != null);
		if (f != null) {
			out.writeInt(f.parms.size());
			for (Map.Entry<String, Object> parm : f.parms.entrySet()) {
				DebugMessage.putString(out, parm.getKey());
				// Every value is sent as text, so after decoding all values are Strings, and a
				// null value becomes "null".
				DebugMessage.putString(out, String.valueOf(parm.getValue()));
			}
		}
	}

	static FileNameExtended get(DataInputStream in) throws IOException {
		if (!in.readBoolean())
			return null;
		// Names may come back in a different order than before encoding. A repeated name keeps its
		// last value.
		Map<String, Object> parms = new HashMap<String, Object>();
		for (int n = in.readInt(); n > 0; n--)
			parms.put(DebugMessage.getString(in), DebugMessage.getString(in));
		// The data set name is derived again from the decoded "dsn" parameter.
		return new FileNameExtended(parms);
	}
}
