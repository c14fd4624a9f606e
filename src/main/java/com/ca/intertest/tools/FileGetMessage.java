package com.ca.intertest.tools;

/**
 * Downloads a host file (id 29).
 */
public class FileGetMessage extends FileAccessMessage {

	/**
	 * The file may be null. Decoding replaces it.
	 */
	public FileGetMessage(FileNameExtended f) {
		super(29, f);
	}
}
