package com.ca.intertest.tools;

import java.nio.ByteBuffer;

/**
 * The reply packet. Its error count, level and text come from the status messages added to it:
 * the count of non-zero statuses, the highest status and the text of the first status at that level.
 */
public class CVMO extends MessagePacket {
	private int errorCount;
	private int errorLevel;
	/**
	 * The text is empty rather than null until a status message raises the level.
	 */
	private String errorMessage = ""; //$NON-NLS-1$

	public CVMO() {
	}

	/** Decodes a whole reply packet; a packet that cannot be decoded adds a status 32. */
	public CVMO(ByteBuffer packet) {
		try {
			setArray(packet, false);
		} catch (Exception e) {
			// The decode failure becomes a status message instead of an exception. It counts as
			// one error and raises the level to 32 if that is higher.
			addMessage(new StatusMessage((short) 32, "Bad packet: " + HexUtil.getErrorText(e))); //$NON-NLS-1$
		}
	}

	/** Decodes a reply by its id. */
	@Override
	protected DebugMessage buildMessage(ByteBuffer message) throws Exception {
		short id = DebugMessage.getMessageID(message);
		DebugMessage rc;
		switch (id) {
		case 1:		rc = new BreakMessage(); break;
		case 3:		rc = new BacktraceLogMessage(); break;
		case 4:		rc = new EndTaskMessage(); break;
		case 6:		rc = new SETBKPMessage(); break;
		case 18:	rc = new StatusMessage(); break;
		case 26:	rc = new InitMessage(); break;
		case 28:	rc = new ProtsymMessage(); break;
		case 32:	rc = new FileReceiveMessage(null); break;
		case 33:	rc = new QueueListMessage(); break;
		case 34:	rc = new PUEXIMessage(); break;
		case 37:	rc = new CallTraceListMessage(); break;
		case 40:	rc = new ChannelReturnMessage(); break;
		case 41:	rc = new CompositeListMessage(); break;
		case 45:	rc = new SynchronizeMessage(); break;
		case 48:	rc = new INQSYSResponseMessage(); break;
		case 50:	rc = new MoreMessage(); break;
		case 51:	rc = new BlsEnqMessage(); break;
		default:
			throw new ITException("Unknown reply message id " + id); //$NON-NLS-1$
		}
		return rc.extractMessage(message);
	}

	/** Appends the message as it is (replies keep their own numbers) and takes in its status. */
	@Override
	public void addMessage(DebugMessage m) {
		debugmessages.add(m);
		if (m instanceof StatusMessage) {
			short status = ((StatusMessage) m).getStatus();
			// Status 0 is not counted. A negative status is counted but can never raise the level
			// above its start of 0.
			if (status != 0) {
				errorCount++;
				// The test is strictly greater, so the first text at the top level wins. For
				// statuses 4, 8, 8: count 3, level 8, text of the first 8.
				if (status > errorLevel) {
					errorLevel = status;
					errorMessage = ((StatusMessage) m).getMessage();
				}
			}
		}
	}

	/** A MoreMessage that ended the previous packet is dropped once the next packet arrives. */
	@Override
	public void setArray(ByteBuffer packet, boolean reset) throws Exception {
		// Only a reset clears the totals. Otherwise they keep growing across packets.
		if (reset) {
			errorCount = 0;
			errorLevel = 0;
			errorMessage = ""; //$NON-NLS-1$
		} else if (getLastMessage() instanceof MoreMessage) {
			// This must run before super.setArray. After that, the MoreMessage would no longer be
			// the last message.
			debugmessages.remove(debugmessages.size() - 1);
		}
		super.setArray(packet, reset);
	}

	public int getErrorCount() { return errorCount; }
	public int getErrorLevel() { return errorLevel; }
	public void setErrorLevel(int level) { errorLevel = level; }
	public String getErrorMessage() { return errorMessage; }
	public void setErrorMessage(String text) { errorMessage = text; }
}
