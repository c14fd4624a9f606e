/*
 * Round-trips request (CVMI) and reply (CVMO) packets through their byte form and checks that each
 * message class and key field survives decoding. Every packet starts with a big-endian int that
 * holds its own total length, and messages are addressed from 1. One test rebuilds a reply from a
 * stream of packets chained by MoreMessage markers. Another checks how a reply packet reports
 * error count, level and message from its status messages, including on an empty or malformed
 * buffer.
 */
package com.ca.intertest.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PacketTest {

	/** Decoding and encoding again must give the same bytes, so every field survives. */
	private static void assertRoundTrip(MessagePacket sent, MessagePacket received) throws Exception {
		// Re-encoding the decoded packet must give the same bytes, so any field the decoder drops
		// or changes makes the last assertion fail even when the class checks pass.
		byte[] bytes = sent.getArray();
		assertEquals(bytes.length, ByteBuffer.wrap(bytes).getInt());
		// The false flag is the same one the streaming test uses when it feeds packets one by one
		// into a single CVMO.
		received.setArray(ByteBuffer.wrap(bytes), false);
		assertEquals(sent.size(), received.size());
		// Runs from 1 to size() because getMessage is 1-based; index size() + 1 gives null rather
		// than an exception.
		for (int i = 1; i <= sent.size(); i++)
			assertSame(sent.getMessage(i).getClass(), received.getMessage(i).getClass());
		assertArrayEquals(bytes, received.getArray());
	}

	@Test
	void requestPacketRoundTrip() throws Exception {
		CVMI cvmi = new CVMI();
		SignonMessage signon = new SignonMessage();
		signon.setUserid("USER1");
		signon.setPassword("secret");
		InitMessage init = new InitMessage();
		init.setProjecttype((short) 2);
		init.setSessionID(77);
		init.setJCLFile(new FileName((byte) 1, "USER1.JCL"));
		init.setPLI(true);
		// setMessages places the sign-on and init messages at positions 1 and 2, and each
		// addMessage appends after them, which fixes the indices used below (ExecuteMessage is 9,
		// the RequestBreakpointMessage 5, the FileGetMessage 16).
		cvmi.setMessages(new DebugMessage[] { signon, init });
		UnconditionalBreakpointMessage ubp = new UnconditionalBreakpointMessage();
		ubp.setProgram("PROGA");
		ubp.setSubmessageID(3);
		ubp.setParagraph("MAIN-PARA");
		ubp.setAttribute("skip_count", 2);
		cvmi.addMessage(ubp);
		ConditionalBreakpointMessage cbp = new ConditionalBreakpointMessage();
		cbp.setIsCICS(Boolean.TRUE);
		cbp.setStatement(120);
		cvmi.addMessage(cbp);
		RequestBreakpointMessage rbp = new RequestBreakpointMessage(42L);
		rbp.setRbp_type(0x48);
		rbp.setRbp_codes(new short[] { 3, 9 });
		rbp.setFiletype(FileType.TERMID);
		cvmi.addMessage(rbp);
		MonitorMessage monitor = new MonitorMessage();
		monitor.setEnabled(true);
		cvmi.addMessage(monitor);
		MonitorOptionsMessage option = new MonitorOptionsMessage(true);
		option.setParameter1("P1");
		cvmi.addMessage(option);
		StepSetMessage stepset = new StepSetMessage();
		stepset.setAfter(true);
		cvmi.addMessage(stepset);
		ExecuteMessage step = new ExecuteMessage();
		// The submessage ID is set from the string "1" and reads back as the int 1 after decoding.
		step.setMessageID((short) 12);
		step.setSubmessageID("1");
		step.setStatement(57);
		cvmi.addMessage(step);
		BackStepMessage back = new BackStepMessage();
		back.setCount(3);
		cvmi.addMessage(back);
		TerminateProgramMessage terminate = new TerminateProgramMessage();
		terminate.setABENDCode("ASRA");
		cvmi.addMessage(terminate);
		SynchSymbolicMessage synch = new SynchSymbolicMessage();
		synch.setSelection(1);
		synch.setDSN("PROT.SYM");
		cvmi.addMessage(synch);
		DataRequestMessage data = new DataRequestMessage((short) 4);
		data.setCoreCmd("CHANNEL");
		cvmi.addMessage(data);
		GetCompositeMessage composite = new GetCompositeMessage();
		composite.getCSects().add(new CSect("CSECT1", ""));
		cvmi.addMessage(composite);
		GMBRMessage gmbr = new GMBRMessage();
		MemberInfo info = new MemberInfo(new HashMap<String, String>(Map.of("gt_m_lang", "1")));
		info.setMember("PROGA");
		gmbr.setMemberinfo(info);
		cvmi.addMessage(gmbr);
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("dsn", "USER1.SRC");
		parms.put("member", "PROGA");
		cvmi.addMessage(new FileGetMessage(new FileNameExtended(parms)));
		ListQueueMessage queue = new ListQueueMessage();
		queue.setUID(5);
		queue.setSelection("JOB1");
		cvmi.addMessage(queue);
		BlsEnqMessage enq = new BlsEnqMessage();
		enq.setLocalHost("10.0.0.1");
		cvmi.addMessage(enq);
		cvmi.addMessage(new TerminateSessionMessage());

		// Decoding assigns sequence numbers 1..n in packet order, so the loop below expects
		// message i to carry number i.
		CVMI received = new CVMI();
		assertRoundTrip(cvmi, received);
		for (int i = 1; i <= received.size(); i++)
			assertEquals(i, received.getMessage(i).getSequencenumber());
		DebugMessage decoded = received.getMessage(9);
		assertEquals(12, decoded.getMessageID());
		assertEquals(1, decoded.getSubmessageID());
		assertEquals(FileType.TERMID, received.getMessage(5).getFiletype());
		assertEquals("USER1.SRC", ((FileGetMessage) received.getMessage(16)).getFile().getDSN());
		assertNull(received.getMessage(received.size() + 1));
		// Negative submessage IDs are rejected at set time with ITException, not at encode time.
		assertThrows(ITException.class, () -> option.setSubmessageID(-1));
	}

	@Test
	void replyPacketRoundTrip() throws Exception {
		CVMO cvmo = new CVMO();
		BreakMessage brk = new BreakMessage();
		brk.setSubmessageID(4);
		brk.setProgram("PROGA");
		brk.setBreakpointID(128);
		brk.setNewStatementTrace(true);
		cvmo.addMessage(brk);
		BacktraceLogMessage trace = new BacktraceLogMessage();
		BacktraceLogMessage.TraceLogRecord record = trace.new TraceLogRecord();
		record.program = "PROGA";
		record.firstStatement = 12;
		record.seqnumber = 3;
		trace.getLogRecords().add(record);
		cvmo.addMessage(trace);
		SETBKPMessage setbkp = new SETBKPMessage();
		setbkp.setBreakpointID(900);
		setbkp.setSequencenumber(3);
		cvmo.addMessage(setbkp);
		// Level 4 on this status becomes the packet's error level, and the extra line is joined to
		// the first with a newline when read through IStatusMessage.
		StatusMessage status = new StatusMessage((short) 4, "first line");
		status.getMessages().add("second line");
		status.setRequestseqno(2);
		cvmo.addMessage(status);
		InitMessage init = new InitMessage();
		init.setSubmessageID(4);
		init.setSessionID(99);
		cvmo.addMessage(init);
		ProtsymMessage protsym = new ProtsymMessage();
		MemberInfo member = new MemberInfo(new HashMap<String, String>());
		member.setMember("PROGA");
		member.setDate(2024001);
		protsym.getMembers().add(member);
		cvmo.addMessage(protsym);
		// Built with a null name; the body comes only from the input stream, and the decoded
		// message exposes the same four bytes.
		FileReceiveMessage file = new FileReceiveMessage(null);
		file.setInputstream(new ByteArrayInputStream("DATA".getBytes()));
		cvmo.addMessage(file);
		QueueListMessage list = new QueueListMessage();
		list.setEntries(new String[] { "JOB1    STEP1   OWNER" });
		cvmo.addMessage(list);
		ChannelReturnMessage channel = new ChannelReturnMessage();
		channel.setChannel("CHAN1");
		// The address needs more than 32 bits: it prints as 16 zero-padded hex digits, and its low
		// string is the last 8 of them.
		channel.addSegment("abc", new MFAddress(0x1_2345_6789L), 3);
		cvmo.addMessage(channel);
		SynchronizeMessage synch = new SynchronizeMessage();
		synch.setDate(10);
		synch.setTime(20);
		// The protsym is given the same date 10 and time 20 as the message, and the decoded entry
		// reports isExact.
		synch.getProtsyms().add(synch.new SynchProtsym("DD1", "PROT.SYM", 10, 20));
		cvmo.addMessage(synch);
		cvmo.addMessage(new EndTaskMessage());
		cvmo.addMessage(new PUEXIMessage());
		cvmo.addMessage(new CallTraceListMessage());
		cvmo.addMessage(new CompositeListMessage());
		cvmo.addMessage(new INQSYSResponseMessage());
		cvmo.addMessage(new BlsEnqMessage());

		CVMO received = new CVMO();
		assertRoundTrip(cvmo, received);
		assertTrue(received.getMessage(1).isNewStatementTrace());
		assertEquals(3, received.getMessage(3).getSequencenumber());
		IStatusMessage decoded = (IStatusMessage) received.getMessage(4);
		assertEquals("first line\nsecond line", decoded.getMessage());
		assertEquals(2, decoded.getRequestseqno());
		assertEquals(4, received.getErrorLevel());
		// The decoded InitMessage reports message ID 26 and keeps session 99.
		assertEquals(26, received.getMessage(5).getMessageID());
		assertEquals(99, ((InitMessage) received.getMessage(5)).getSessionID());
		assertEquals("DATA", new String(((FileReceiveMessage) received.getMessage(7)).getInputstream().readAllBytes()));
		assertEquals("0000000123456789", ((ChannelReturnMessage) received.getMessage(9)).getSegAddrs().get(0).getAddrString());
		assertEquals("23456789", ((ChannelReturnMessage) received.getMessage(9)).getSegAddrs().get(0).getLowString());
		assertTrue(((SynchronizeMessage) received.getMessage(10)).getProtsyms().get(0).isExact());
	}

	/** Feeds packets the way IntertestWebSocketClient.ReadIn does. */
	@Test
	void moreMessageContinuesAcrossPackets() throws Exception {
		// The first packet ends with a MoreMessage, so the reader must go on to the second; the
		// third packet must stay unread.
		CVMO first = new CVMO();
		ChannelReturnMessage c1 = new ChannelReturnMessage();
		c1.setChannel("A");
		first.addMessage(c1);
		first.addMessage(new MoreMessage());
		CVMO second = new CVMO();
		ChannelReturnMessage c2 = new ChannelReturnMessage();
		c2.setChannel("B");
		second.addMessage(c2);
		CVMO unrelated = new CVMO();
		unrelated.addMessage(new StatusMessage((short) 0, "next reply"));
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(first.getArray());
		stream.write(second.getArray());
		stream.write(unrelated.getArray());

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(stream.toByteArray()));
		CVMO cvmo = new CVMO();
		boolean morepackets = true;
		while (morepackets) {
			int length = in.readInt();
			byte[] buffer = new byte[length];
			// The length prefix is already consumed, so the remaining length - 4 bytes fill the
			// buffer from offset 4; for a packet of length 40 that is 36 bytes into positions
			// 4..39.
			in.readFully(buffer, 4, length - 4);
			// Writes the length back into the first four bytes so setArray sees the whole packet
			// as it was on the wire.
			cvmo.setArray(ByteBuffer.wrap(buffer).putInt(0, length), false);
			// Decoding into the same CVMO accumulates messages across packets; the loop stops at
			// the first packet whose last message is not a MoreMessage.
			morepackets = cvmo.getLastMessage() instanceof MoreMessage;
		}

		// Only the two channel messages remain, so the MoreMessage marker is not kept among the
		// results.
		assertEquals(2, cvmo.size());
		assertEquals("A", ((ChannelReturnMessage) cvmo.getMessage(1)).getChannel());
		assertEquals("B", ((ChannelReturnMessage) cvmo.getMessage(2)).getChannel());
		// Exactly the unrelated packet's bytes are left in the stream, proving the loop read no
		// further than needed.
		assertEquals(unrelated.getArray().length, in.available());
	}

	@Test
	void errorRules() {
		// Status levels 0, 4, 8 and 63 plus an exception-built status give a count of 4, level 63
		// and the exception's text as the error message.
		CVMO cvmo = new CVMO();
		cvmo.addMessage(new StatusMessage((short) 0, "ok"));
		cvmo.addMessage(new StatusMessage((short) 4, "warning"));
		cvmo.addMessage(new StatusMessage(new ITException("failed")));
		cvmo.addMessage(new StatusMessage((short) 63, "later"));
		cvmo.addMessage(new StatusMessage((short) 8, "error"));
		cvmo.addMessage(new BreakMessage());
		assertEquals(4, cvmo.getErrorCount());
		assertEquals(63, cvmo.getErrorLevel());
		assertEquals("failed", cvmo.getErrorMessage());
		// A status built from an exception carries this marker line among its message lines.
		assertTrue(((StatusMessage) cvmo.getMessage(3)).getMessages().contains("<<-- STACK_TRACE -->>"));

		CVMO empty = new CVMO();
		assertEquals(0, empty.getErrorLevel());
		assertEquals(0, empty.getErrorCount());

		// 16 bytes: total length 16, an int 12, shorts 999 and 0, then four zero bytes.
		byte[] bad = ByteBuffer.allocate(16).putInt(16).putInt(12).putShort((short) 999).putShort((short) 0).array();
		// Constructing from this buffer does not throw; the problem is reported as error level 32
		// with a non-empty message.
		CVMO broken = new CVMO(ByteBuffer.wrap(bad));
		assertEquals(32, broken.getErrorLevel());
		assertFalse(broken.getErrorMessage().isEmpty());
	}
}
