package com.ca.intertest.tools;

import java.util.List;

/**
 * A status reply: a severity (0 ok, 4 warning, 8 and up error), its text lines and the sequence
 * number of the request it answers (0 = none).
 */
public interface IStatusMessage {
	/**
	 * Test failures with status >= 8, not with equality, since every value from 8 up is an error.
	 */
	short getStatus();
	int getRequestseqno();
	List<String> getMessages();
	int getSequencenumber();
	String getMessage();
	String getMessage(int index);
}
