package com.ca.intertest.debug;

import com.ca.intertest.tools.BreakMessage;
import com.ca.intertest.tools.DebugMessage;
import com.ca.intertest.tools.ITException;

import java.nio.ByteBuffer;

/**
 * This class is responsible for taking a ByteBuffer and converting the messages to a DebugMessage. 
 */
public class CVMO extends com.ca.intertest.tools.CVMO {
	static final String cacopyright = "Copyright \ufffd 2017 Example Corp";

	public CVMO(ByteBuffer message) {
		super(message);
	}

	public CVMO() {
		super();
	}
	
	@Override
	protected DebugMessage buildMessage(ByteBuffer message) throws ITException, Exception {
		DebugMessage rc;
		
		short messageID = DebugMessage.getMessageID(message);
		// Output ids overlap input ids: 1 is a break event here and 18 a status reply.
		switch (messageID) {
		case 1:
			rc = new BreakMessage().extractMessage(message);
			break;
		case 18:
			rc = new StatusMessage().extractMessage(message);
			break;
		default:
			rc = super.buildMessage(message);
			break;
		}
		return rc;
	}
	
	public void deleteStatusMessage() {
		/*
		 * Drop a leading status message when other messages follow it
		 */
		if (debugmessages != null && debugmessages.size() > 1 && debugmessages.get(0).getMessageID() == 18)
			debugmessages.remove(0);
	}

}
