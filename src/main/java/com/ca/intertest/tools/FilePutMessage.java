package com.ca.intertest.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads the local file attached as the message object to a host file (id 30).
 */
public class FilePutMessage extends FileAccessMessage {

	public FilePutMessage(FileNameExtended f) {
		super(30, f);
	}

	public InputStream getInputstream() throws IOException {
		// The message object must be a File. Each call opens a new stream, which the caller must
		// close.
		return new FileInputStream((File) object);
	}
}
