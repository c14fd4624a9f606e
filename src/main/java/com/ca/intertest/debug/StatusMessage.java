package com.ca.intertest.debug;

import com.ca.intertest.common.IConstants;
import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.tools.IStatusMessage;

import java.nio.ByteBuffer;
import java.util.Formatter;

/**
 * Status reply from the host, along with a helper that writes its text lines to the log.
 */
public class StatusMessage extends com.ca.intertest.tools.StatusMessage implements IStatusMessage {
	static final String	cacopyright = "Copyright \ufffd 2017 Example Corp";


	/**
	 * @param buffer
	 */
	public StatusMessage(ByteBuffer buffer)
		throws Exception {
		super(buffer);
	}

	/**
	 * 
	 * @param status
	 * @param message
	 */
	public StatusMessage(short status, String message) {
		super(status, message);
	}
	
	/**
	 * create response for a Exception thrown
	 * @param e
	 */
	public StatusMessage(Throwable e) {
		super(e);
	}

	public StatusMessage() {
		super();
	}
	
	static final String	format1	= Messages.StatusMessage_0;
	static final String	format2	= Messages.StatusMessage_1;
	
	/**
	 * write the status messages to the log file
	 * @param message the status message
	 * @param prefix text logged ahead of the status, may be null
	 * @param exception
	 */
	public static void logStatus(IStatusMessage message, String prefix, Exception exception) {
		int requestno	= message.getRequestseqno();
		for (String tstring : message.getMessages()) {
			tstring	= tstring.trim();
			if (tstring.length() <= 0) {
				continue;
			}
			if (tstring.equals("<<-- STACK_TRACE -->>")) {		// rest is stack trace
				return;
			}
			Formatter	fmt	= new Formatter();
			if (prefix != null) {
				fmt.format(Messages.StatusMessage_2, prefix, IConstants.LINEFEED);
			} 
			fmt.format(Messages.StatusMessage_3, message.getStatus());
			if (requestno == 0) {
				fmt.format(format1, message.getSequencenumber(), tstring);
			} else {
				fmt.format(format2, message.getSequencenumber(), requestno, tstring);
			}
			
			// The exception is attached only when the status is 9 or higher.
			if (exception != null && message.getStatus() >= 9) {
				Logger.loggit(message.getStatus(), fmt.toString(), exception);
			} else {
				Logger.loggit(message.getStatus(), fmt.toString());
			}
			
			fmt.close(); 
		}
	}
}
