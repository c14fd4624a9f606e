package com.ca.intertest.tools;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A received file (reply id 32): its size and contents as a stream. Encoding reads the stream and
 * leaves an equal one in its place.
 */
public class FileReceiveMessage extends FileAccessMessage {
	protected long filesize;
	protected InputStream inputstream;

	public FileReceiveMessage(FileNameExtended f) {
		super(32, f);
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		// The size is written as set. It is not checked against the length of the data.
		out.writeLong(filesize);
		byte[] data = null;
		if (inputstream != null) {
			// The stream is read to its end and replaced by an in-memory copy, so the contents can
			// still be read after encoding.
			data = inputstream.readAllBytes();
			inputstream = new ByteArrayInputStream(data);
		}
		putBytes(out, data);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		filesize = in.readLong();
		byte[] data = getBytes(in);
		// A null stream is sent as count -1 and decodes as null, so isStream stays false.
		inputstream = data == null ? null : new ByteArrayInputStream(data);
	}

	public void setFilesize(long n) { filesize = n; }
	public boolean isStream() { return inputstream != null; }
	public InputStream getInputstream() { return inputstream; }
	public void setInputstream(InputStream in) { inputstream = in; }
}
