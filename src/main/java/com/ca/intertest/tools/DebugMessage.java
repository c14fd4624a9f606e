package com.ca.intertest.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One protocol message. Wire layout, all big-endian: a packet is an int length that counts itself,
 * then its messages back to back; a message is an int length that counts itself, short message id,
 * short submessage id, int sequence number, then its fields (these base fields first: program,
 * file type), strings and byte arrays as an int count (-1 = null) plus the UTF-8 bytes.
 */
public abstract class DebugMessage {
	/**
	 * 12 bytes: a 4-byte length, a 2-byte message id, a 2-byte submessage id and a 4-byte sequence
	 * number.
	 */
	static final int HEADER = 12;

	protected short messageID;
	protected short submessageID;
	protected int sequencenumber;
	protected String program = "";
	protected FileType filetype = FileType.PROGID;
	protected Object object;

	protected DebugMessage(int id) {
		messageID = (short) id;
	}

	/** The id of the message at the buffer's position, which is left unchanged. */
	public static short getMessageID(ByteBuffer message) {
		// Offset 4 skips the length. An absolute get leaves the position where it was.
		return message.getShort(message.position() + 4);
	}

	/** Decodes the message at the buffer's position into this one and moves past it. */
	public DebugMessage extractMessage(ByteBuffer message) throws IOException {
		int length = message.getInt();
		messageID = message.getShort();
		submessageID = message.getShort();
		sequencenumber = message.getInt();
		// Body size is the length minus 12, so a length of 40 leaves 28 bytes of fields.
		byte[] body = new byte[length - HEADER];
		message.get(body);
		// Fields are read from a copy of the body. The buffer therefore ends at the next message
		// even if a subclass reads fewer bytes.
		readFields(new DataInputStream(new ByteArrayInputStream(body)));
		return this;
	}

	/** Writes the whole message, header first. */
	public void encode(DataOutputStream out) throws IOException {
		// The body is built first so its size is known for the length field.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		writeFields(new DataOutputStream(body));
		out.writeInt(HEADER + body.size());
		out.writeShort(messageID);
		out.writeShort(submessageID);
		out.writeInt(sequencenumber);
		body.writeTo(out);
	}

	/** Subclasses write their own fields after calling super; readFields reads them in the same order. */
	protected void writeFields(DataOutputStream out) throws IOException {
		putString(out, program);
		// The file type is sent by enum name. On reading, a name that is not a FileType constant
		// makes valueOf throw IllegalArgumentException.
		putString(out, filetype == null ? null : filetype.name());
	}

	protected void readFields(DataInputStream in) throws IOException {
		program = getString(in);
		String type = getString(in);
		filetype = type == null ? null : FileType.valueOf(type);
	}

	protected static void putBytes(DataOutputStream out, byte[] b) throws IOException {
		// A count of -1 marks null. An empty array is written as count 0 and reads back as empty,
		// so null and empty stay distinct.
		out.writeInt(b == null ? -1 : b.length);
		if (b != null)
			out.write(b);
	}

	protected static byte[] getBytes(DataInputStream in) throws IOException {
		int n = in.readInt();
		// Any negative count reads as null.
		if (n < 0)
			return null;
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	protected static void putString(DataOutputStream out, String s) throws IOException {
		putBytes(out, s == null ? null : s.getBytes(StandardCharsets.UTF_8));
	}

	protected static String getString(DataInputStream in) throws IOException {
		byte[] b = getBytes(in);
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	public short getMessageID() { return messageID; }
	public void setMessageID(short id) { messageID = id; }
	public short getSubmessageID() { return submessageID; }

	/** Sets the submessage id; it must be a non-negative short. */
	public void setSubmessageID(int id) throws ITException {
		// Keeping the id within 0 to Short.MAX_VALUE means the cast to short keeps its value.
		if (id < 0 || id > Short.MAX_VALUE)
			throw new ITException("Invalid submessage id " + id); //$NON-NLS-1$
		submessageID = (short) id;
	}

	public void setSubmessageID(String id) throws ITException {
		// Surrounding blanks are trimmed. Text that is not a number throws NumberFormatException.
		setSubmessageID(Integer.parseInt(id.trim()));
	}

	public int getSequencenumber() { return sequencenumber; }
	public void setSequencenumber(int number) { sequencenumber = number; }
	public Object getObject() { return object; }
	public void setObject(Object o) { object = o; }
	public FileType getFiletype() { return filetype; }
	public void setFiletype(FileType type) { filetype = type; }
	public String getProgram() { return program; }
	public void setProgram(String name) { program = name; }

	/** The program name without a load module prefix ("LOADMOD_PROG") or a file extension. */
	public String getShortProgram() {
		// With no underscore, lastIndexOf gives -1 and the whole name is kept.
		// "LIB_MOD_PROG.cbl.bak" gives "PROG".
		String name = program.substring(program.lastIndexOf('_') + 1);
		int dot = name.indexOf('.');
		return (dot < 0 ? name : name.substring(0, dot)).trim();
	}

	/** Only a break reply can start or end a statement trace. */
	public boolean isNewStatementTrace() { return false; }
	public boolean isStatementTraceEnd() { return false; }
}
