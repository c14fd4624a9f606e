package com.ca.intertest.tools;

import java.nio.ByteBuffer;

/**
 * The request packet. Messages are numbered 1, 2, ... as they are added, so a reply can name its
 * request by sequence number.
 */
public class CVMI extends MessagePacket {

	public CVMI() {
	}

	/** Decodes a request by its id. */
	@Override
	protected DebugMessage buildMessage(ByteBuffer message) throws Exception {
		// The id is read without moving the buffer, so extractMessage still starts at the
		// message's length field.
		short id = DebugMessage.getMessageID(message);
		DebugMessage rc;
		switch (id) {
		case 1:		rc = new UnconditionalBreakpointMessage(); break;
		case 2:		rc = new ConditionalBreakpointMessage(); break;
		case 3:		rc = new VariableBreakpointMessage(); break;
		case 4:		rc = new RequestBreakpointMessage(); break;
		case 5:		rc = new UnsetBreakpointMessage(); break;
		case 7:		rc = new MonitorOptionsMessage(true); break;
		case 8:		rc = new StepSetMessage(); break;
		case 9:		rc = new TerminateProgramMessage(); break;
		// Ids 10 to 12 share one class. extractMessage then sets the real id from the header, so
		// the id survives decoding.
		case 10:
		case 11:
		case 12:	rc = new ExecuteMessage(); break;
		case 13:	rc = new GetTracelogMessage(); break;
		case 14:	rc = new SetBacktraceMessage(); break;
		case 15:	rc = new BackStepMessage(); break;
		case 16:	rc = new TerminateSessionMessage(); break;
		case 18:	rc = new MonitorMessage(); break;
		case 19:	rc = new INQSYSMessage(); break;
		case 20:	rc = new GUEXIMessage(); break;
		case 21:	rc = new NewcopyRequestMessage(); break;
		case 23:	rc = new GetCompositeMessage(); break;
		// The type given here is only a placeholder. The decoded header replaces the submessage
		// id.
		case 24:	rc = new DataRequestMessage((short) 0); break;
		case 25:	rc = new GDSNMessage(); break;
		case 26:	rc = new InitMessage(); break;
		case 27:	rc = new GMBRMessage(); break;
		// The file is null only until readFields replaces it with the decoded one.
		case 29:	rc = new FileGetMessage(null); break;
		case 30:	rc = new FilePutMessage(null); break;
		case 31:	rc = new ListQueueMessage(); break;
		case 35:	rc = new SignonMessage(); break;
		case 36:	rc = new ExecutionCountsMessage(); break;
		case 44:	rc = new SynchSymbolicMessage(); break;
		case 51:	rc = new BlsEnqMessage(); break;
		default:
			throw new ITException("Unknown request message id " + id); //$NON-NLS-1$
		}
		return rc.extractMessage(message);
	}

	/** Appends the message and gives it the next sequence number, starting at 1. */
	@Override
	public void addMessage(DebugMessage m) {
		debugmessages.add(m);
		// The number comes from the list size after the add, so the first message is 1 and the
		// third is 3.
		m.sequencenumber = debugmessages.size();
	}

	/** Replaces the contents with the given messages, numbered again from 1. */
	public void setMessages(DebugMessage[] msgs) {
		debugmessages.clear();
		for (DebugMessage m : msgs)
			addMessage(m);
	}
}
