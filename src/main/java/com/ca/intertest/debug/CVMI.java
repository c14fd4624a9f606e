/*
 * Decodes each incoming message buffer by its message ID into the debug package's own message
 * classes, such as init, signon, breakpoint, execution-count and monitor messages. Any ID not
 * listed is handed to the base CVMI.
 */
package com.ca.intertest.debug;

import com.ca.intertest.tools.DebugMessage;
import com.ca.intertest.tools.ITException;

import java.nio.ByteBuffer;

/**
 * This class is responsible for taking a ByteBuffer and converting the messages to a DebugMessage. 
 */
public class CVMI extends com.ca.intertest.tools.CVMI {
	static final String cacopyright = "Copyright \ufffd 2017 Example Corp";
	
	public CVMI() {
		super();
	}
	
	@Override
	protected DebugMessage buildMessage(ByteBuffer message) throws ITException, Exception {
		DebugMessage rc;
		short messageID = DebugMessage.getMessageID(message); /* Get message type */
		switch (messageID) {
		case 26:
			rc = new InitMessage().extractMessage(message);
			break;
		case 2:
			rc = new ConditionalBreakpointMessage().extractMessage(message);
			break;
		case 1:
			rc = new UnconditionalBreakpointMessage().extractMessage(message);
			break;
		case 3:
			rc = new VariableBreakpointMessage().extractMessage(message);
			break;
		case 4:
			rc = new RequestBreakpointMessage().extractMessage(message);
			break;
		case 35:
			rc = new SignonMessage().extractMessage(message);
			break;
		case 36:
			rc = new ExecutionCountsMessage().extractMessage(message);
			break;
		case 18:
			rc = new MonitorMessage().extractMessage(message);
			break;		
		default:
			// Unlisted IDs fall back to the base class, so the cases here override its decoding
			// only for these IDs.
			rc = super.buildMessage(message);
			break;
		}
		return rc;
	}
}
