package com.ca.intertest.tools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of messages sent as one packet (layout on {@link DebugMessage}). CVMI holds
 * requests and CVMO replies; each decodes by message id in buildMessage.
 */
public abstract class MessagePacket {
	protected List<DebugMessage> debugmessages = new ArrayList<DebugMessage>();

	protected abstract DebugMessage buildMessage(ByteBuffer message) throws Exception;

	public abstract void addMessage(DebugMessage m);

	/** Encodes the packet: length word, then every message. */
	public byte[] getArray() throws ITException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			DataOutputStream out = new DataOutputStream(bytes);
			// Written as 0 at first and overwritten once the total size is known.
			out.writeInt(0);
			for (DebugMessage message : debugmessages)
				message.encode(out);
		} catch (IOException e) {
			throw new ITException(e);
		}
		byte[] packet = bytes.toByteArray();
		// The length counts its own 4 bytes, so an empty packet is 4 bytes holding the value 4.
		ByteBuffer.wrap(packet).putInt(0, packet.length);
		return packet;
	}

	/** Decodes one packet at the buffer's position and appends its messages; reset empties this packet first. */
	public void setArray(ByteBuffer packet, boolean reset) throws Exception {
		// Without reset, decoded messages are appended, so several packets can fill one list.
		if (reset)
			debugmessages.clear();
		// position() is evaluated before getInt() advances, so end is the packet start plus the
		// self-inclusive length. Swapping the operands would run 4 bytes past the packet.
		int end = packet.position() + packet.getInt();
		// Each buildMessage call must consume exactly one message, or the loop drifts off the
		// message boundaries.
		while (packet.position() < end)
			addMessage(buildMessage(packet));
	}

	public int size() { return debugmessages.size(); }
	public List<DebugMessage> getMessages() { return debugmessages; }

	/** The n-th message, 1-based; in a CVMI that is also the message with sequence number n. Null if there is none. */
	public DebugMessage getMessage(int n) {
		return n > 0 && n <= debugmessages.size() ? debugmessages.get(n - 1) : null;
	}

	public DebugMessage getLastMessage() {
		return debugmessages.isEmpty() ? null : debugmessages.get(debugmessages.size() - 1);
	}
}
