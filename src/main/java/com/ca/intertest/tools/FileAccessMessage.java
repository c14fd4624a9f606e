package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base of the file transfer messages: the host file, and whether the local file attached as the
 * message object is deleted after use.
 */
public abstract class FileAccessMessage extends DebugMessage {
	protected FileNameExtended file;
	/**
	 * The delete flag is carried with the message, so the receiving side sees the same choice.
	 */
	protected boolean delete;

	protected FileAccessMessage(int id, FileNameExtended file) {
		super(id);
		this.file = file;
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		// A presence flag is written first, so a null file decodes as null.
		FileNameExtended.put(out, file);
		out.writeBoolean(delete);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		file = FileNameExtended.get(in);
		delete = in.readBoolean();
	}

	public FileNameExtended getFile() { return file; }
	public boolean isDelete() { return delete; }
	public void setDelete(boolean b) { delete = b; }
}
