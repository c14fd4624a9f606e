package com.ca.intertest.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The status reply (id 18): a status code, text lines and the number of the request it answers.
 * Lines after STACK_TRACE are a stack trace.
 */
public class StatusMessage extends DebugMessage implements IStatusMessage {
	private static final String STACK_TRACE = "<<-- STACK_TRACE -->>"; //$NON-NLS-1$

	protected short status;
	protected int requestseqno;
	protected List<String> lines = new ArrayList<String>();

	public StatusMessage() {
		super(18);
	}

	public StatusMessage(ByteBuffer buf) throws Exception {
		this();
		extractMessage(buf);
	}

	public StatusMessage(short status, String message) {
		this();
		this.status = status;
		lines.add(message);
	}

	/** Status 63 for an ITException, else 64; the error text, then the stack trace. */
	public StatusMessage(Throwable e) {
		// Status 63 marks an ITException; any other Throwable gets 64.
		this(e instanceof ITException ? (short) 63 : (short) 64, HexUtil.getErrorText(e));
		// This marker separates the text from the trace. getMessage() stops at the first line
		// equal to it.
		lines.add(STACK_TRACE);
		for (StackTraceElement element : e.getStackTrace())
			lines.add(element.toString());
	}

	@Override
	protected void writeFields(DataOutputStream out) throws IOException {
		super.writeFields(out);
		out.writeShort(status);
		out.writeInt(requestseqno);
		out.writeInt(lines.size());
		for (String line : lines)
			putString(out, line);
	}

	@Override
	protected void readFields(DataInputStream in) throws IOException {
		super.readFields(in);
		status = in.readShort();
		requestseqno = in.readInt();
		// Clearing lets a reused instance drop earlier lines. A count of 0 or less reads no lines.
		lines.clear();
		for (int n = in.readInt(); n > 0; n--)
			lines.add(getString(in));
	}

	public short getStatus() { return status; }
	public int getRequestseqno() { return requestseqno; }
	public void setRequestseqno(int seq) { requestseqno = seq; }
	public List<String> getMessages() { return lines; }
	public String getMessage(int i) { return lines.get(i); }

	/** The text lines before any stack trace, joined by line feeds. */
	public String getMessage() {
		// If no marker is present, every line is part of the text.
		int end = lines.indexOf(STACK_TRACE);
		return String.join("\n", end < 0 ? lines : lines.subList(0, end)); //$NON-NLS-1$
	}
}
