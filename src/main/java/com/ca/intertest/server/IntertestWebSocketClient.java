package com.ca.intertest.server;

import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.debug.CVMI;
import com.ca.intertest.debug.CVMO;
import com.ca.intertest.debug.DebugTalker;
import com.ca.intertest.debug.StatusMessage;
import com.ca.intertest.debug.SynchSymbolic2;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.dialogs.IT_ErrorDialog;
import com.ca.intertest.tools.BreakMessage;
import com.ca.intertest.tools.DebugMessage;
import com.ca.intertest.tools.ITException;
import com.ca.intertest.tools.InitMessage;
import com.ca.intertest.tools.MoreMessage;
import com.ca.intertest.tools.SynchronizeMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;

@ClientEndpoint
public class IntertestWebSocketClient {

	private CountDownLatch messageLatch;
	private IWebSocketClient intertestClient;
	private Session wsSession;
	private ServerElement server;

	private CVMO resultCVMO; // MessagePacket
	private Exception resultException;
	private int messageTrap; // number of responses to wait for; raised to support breakpoint calls
	private int expected; // responses the blocking request in flight still waits for
	private boolean busy; // a blocking request is in flight; the next request waits for its end


	public IntertestWebSocketClient(CountDownLatch messageLatch, IWebSocketClient client, ServerElement server) {
		this.messageLatch = messageLatch;
		this.intertestClient = client;
		this.server = server;
		this.messageTrap = 1;
	}

	@OnOpen
	public void onOpen(Session session, EndpointConfig config) {
		this.wsSession = session;
		intertestClient.setClient(this);
		// Released only after the session is stored and the client registered, so a waiting
		// connector can send at once.
		this.messageLatch.countDown(); // notify the waiting connector that the session is open
	}

	@OnClose
	public synchronized void onClose(Session userSession, CloseReason reason) {
		// A WSConnection is only disconnected here and returns early, so waiting threads are not
		// notified for it.
		if (intertestClient instanceof WSConnection) {
			WSConnection conn = (WSConnection) intertestClient;
			conn.disconnect();
			return;
		}
		if (intertestClient instanceof DebugTalker) {
			DebugTalker talker = (DebugTalker) intertestClient;
			talker.Shutdown();
		}
		notifyAll();
	}

	@OnError
	public synchronized void onError(Throwable t) throws Throwable {
		resultException = new Exception(t);
		notifyAll();
	}

	public void setMessagetrap() {
		// Makes the next blocking process call wait for two responses; process sets it back to 1
		// when it takes it.
		messageTrap = 2;
	}

	@OnMessage
	public synchronized void onMessage(InputStream message) {
		try {
			// Read into a CVMO
			// If it starts a debug session then a DebugTalker is started

			resultCVMO = ReadIn(message);
			DebugTalker talker = checkTalker(resultCVMO);
			if(talker != null) {
				ThreadGroup threads = new ThreadGroup("intertest");				
				Thread thread = new Thread(threads,talker);				
				if(thread != null) {
					thread.start();
				} 
			}
			// A packet that starts a CICS talker is no response to the waiting request, which the
			// talker's own connection handles; a batch job's first break is one (the submit's second).
			if (talker == null || intertestClient instanceof BatchConnection) {
				if (expected > 0) expected--;
				notifyAll();
			}
		} catch (Exception e) {
			resultException = e;
		}
	}

	/**
	 * Process request and wait for the response
	 * 
	 * @param cvmi
	 * @return CVMO
	 * @throws ITException
	 * @throws IOException
	 * @throws Exception
	 */
	public synchronized CVMO processBlocking(CVMI cvmi) throws ITException, IOException, Exception {
		return process(cvmi, true);
	}

	/**
	 * Process request without waiting for the response
	 * 
	 * @param cvmi
	 * @throws ITException
	 * @throws IOException
	 * @throws Exception
	 */
	public synchronized void processNonBlocking(CVMI cvmi) throws ITException, IOException, Exception {
		process(cvmi,false);
	}

	
	/**
	 * Process request
	 * 
	 * @param cvmi
	 * @param wait
	 * @return CVMO
	 * @throws ITException
	 * @throws IOException
	 * @throws Exception
	 */
	private CVMO process(CVMI cvmi, boolean wait) throws ITException, IOException, Exception {
		// A request goes out only after the blocking one before it has ended, so each gets its own
		// reply.
		while (busy)
			wait();
		// Cleared before sending so ReadIn, which appends to resultCVMO while responses are
		// expected, does not mix in a previous reply, and an earlier request's error is not
		// rethrown for this one.
		CVMO reply = resultCVMO = new CVMO();
		resultException = null;
		int msgs = messageTrap;
		// Taken at once, so a raised trap from setMessagetrap applies to one blocking call only,
		// and one raised for the next call while this one waits is kept.
		messageTrap = 1; // reset to the default
		try {
			WriteOut(cvmi);
			if(wait) {
				busy = true;
				expected = msgs;
				// onMessage counts the responses down, so one that comes before this wait is not
				// lost and a wake-up without one does not end it; the wait ends early on an error
				// from onError or onMessage or a closed session, else when the response time of
				// each response has run out.
				long end = System.currentTimeMillis() + msgs * (long) ServerList.getInstance().getResponsetime();
				while (expected > 0 && resultException == null && isConnected() && System.currentTimeMillis() < end)
					wait(Math.max(1, end - System.currentTimeMillis()));
				// need to check the size here and issue timeout message if needed
				if (expected > 0) {
					// A response still missing means the wait timed out, so a status
					// message is added for the caller to report.
					reply.addMessage(new StatusMessage((short)0x20,Messages.DebugSessionSetup_7));
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			// The reply is incomplete, as after a timeout, and the interrupt is kept for the caller.
			Thread.currentThread().interrupt();
			reply.addMessage(new StatusMessage((short)0x20,Messages.DebugSessionSetup_7));
		} finally {
			busy = false;
			expected = 0;
			notifyAll();
		}
		// An error recorded by onError or onMessage is rethrown here, after the wait, to the
		// thread that sent the request.
		if (resultException != null) {
			throw resultException;
		}
		return reply;

	}
	
	/**
	 * Check the CVMO for an InitDebug message. If it exists then start up a talker.
	 * For batch connections, breakpoint and synchronize messages are handled too.
	 * @param cvmo
	 * @return the talker to start, or null
	 * @throws IOException
	 * @throws Exception
	 */
	private DebugTalker checkTalker(CVMO cvmo) throws IOException, Exception {
		DebugTalker talker = null;
		DebugMessage msg = cvmo.getLastMessage();
		// Message ID 26 with submessage 4 starts a debug session; the reply sent back has
		// submessage 5 and the same session ID.
		if( msg.getMessageID() == 26 &&
			msg.getSubmessageID() == 4) {
			InitMessage im = (InitMessage) msg;
			int sessionID = im.getSessionID();
			CVMI cvmi = new CVMI();
			InitMessage imresponse = new InitMessage();
			debugSession ds = null;
			if(intertestClient instanceof CICSConnection) {
				CICSConnection con = (CICSConnection) intertestClient;
				ds = con.getDebugSession();
			}
			try {
				imresponse.setSubmessageID((short) 5);
				imresponse.setSessionID(sessionID);
				cvmi.addMessage(imresponse);
				WebSocketManager manager = WebSocketManager.getManager();
				talker = new DebugTalker(ds);
				// The talker gets its own websocket connection, separate from this client's
				// session.
				IntertestWebSocketClient client = manager.connect(talker,server);
				talker.setClient(client);
				CVMO response = talker.process(cvmi);
				talker.setBreakpointCVMO(response);
			} catch(Exception e) {
				Logger.loggit(e);
				IT_ErrorDialog.openError(32, Messages.IntertestWSClient_DebugTalker_Title, Messages.IntertestWSClient_DebugTalker_Text, e);
				if (talker != null)
					talker.Shutdown(); // closes the talker's new connection
				return null;
			}		
		} else {
			if(intertestClient instanceof BatchConnection) {
				// Over a copy, as the status messages are removed from the packet below.
				for (final DebugMessage dbgMessage : cvmo.getMessages().toArray(new DebugMessage[0])) {
					// trap breakpoint messages from the running program
					if(dbgMessage instanceof BreakMessage) {
						BatchConnection con = (BatchConnection) intertestClient;
						final debugSession dbgSession = con.getDebugSession();
						// Only the first breakpoint, when the session has no talker yet, creates
						// one; later breakpoints pass through.
						if (dbgMessage.getMessageID() == 1 && dbgSession.getTalker() == null) {
							dbgSession.setUID(((BreakMessage)dbgMessage).getSessionID());
							// this first breakpoint call has to be sent through the process method
							// otherwise we won't get back the breakpoint stuff
							final CVMO bpMessagePacket = cvmo; // save it because the talker needs it later
							// Status messages are removed before the packet is handed to the
							// talker as its breakpoint data.
							bpMessagePacket.deleteStatusMessage();
							talker = new DebugTalker(dbgSession);
							talker.setClient(this); // pass down the client
							talker.setBreakpointCVMO(bpMessagePacket); // pass down the breakpoint packet
						}
					}
					// process any synch messages asynchronously
					if(dbgMessage instanceof SynchronizeMessage) {
						// Synchronize messages run on another thread because this handler holds
						// the client's lock and a blocking request from inside it could not be
						// answered.
						CompletableFuture.runAsync(new Runnable() {
							@Override
							public void run() {	
								WSConnection conn = (WSConnection) intertestClient;
								final debugSession dbgSession = conn.getDebugSession();
								SynchSymbolic2 synch;
								try {
									synch = new SynchSymbolic2((SynchronizeMessage) dbgMessage, dbgSession, null);
									CVMI synchFileCVMI = synch.synchronizeFile();
									conn.process(synchFileCVMI);
								} catch (ITException e) {
									Logger.loggit(e);
								}
		
							}
						});
					}	
				}
			} 
		}
		return talker;
	}

	/**
	 * Get the response from the server
	 * 
	 * @param is
	 * @return
	 * @throws ITException
	 * @throws Exception
	 */
	protected CVMO ReadIn(InputStream is) throws ITException, Exception {

		DataInputStream instream = new DataInputStream(is);
		CVMO cvmo = new CVMO();
		// if come from process it means that we are resetting this it already has data in it
		// The responses of the waiting request go into its reply; any other packet is a reply of its own.
		if (expected > 0) cvmo = resultCVMO;
		// Trap any responses to a closed session
		if (!wsSession.isOpen()) return null;
		byte[] buffer = null;
		ByteBuffer bytebuffer = null;
		boolean morepackets = true;
		int bufflen = 0;
		Logger.loggit(0, Messages.Connection_0);
		/*
		 * Handle large DebugMessage messages
		 * Keep reading messages until they tell you no more
		 */
		while (morepackets) {
			// read the length
			bufflen = instream.readInt();
			// Lengths of 4 or less carry no payload and are skipped, and the loop goes on to read
			// the next length.
			if (bufflen > 4) {
				try {
					// the 1st 4 bytes are left for the length
					buffer = readPacket(instream, bufflen);
					// now put it back because the read ahead consumes the length
					bytebuffer = ByteBuffer.wrap(buffer).putInt(0, bufflen);
					Logger.logPacket(buffer, CVMO.class, new Throwable(), wsSession.getId());
					cvmo.setArray(bytebuffer, false);
					/**
					 * If there are more just keep reading
					 */
					morepackets = cvmo.getLastMessage() instanceof MoreMessage;
				} catch (VirtualMachineError e) {
					// thrown when we ran out of memory trying to allocate an array of that size.
					Logger.loggit(e);
					/**
					 * Put out a message to let them know that all is not well.
					 */
					cvmo.addMessage(new StatusMessage((short) 32, Messages.Connection_BadPacket));
					// Stops reading after an allocation failure; the status message added above
					// tells the caller the packet was dropped.
					morepackets = false;
				}
			}
		}

		// need to do this BEFORE we process anything
		Logger.DisplayPacket(cvmo, new Throwable());
		return cvmo;
	}

	private static byte[] readPacket(DataInputStream in, int length) throws IOException {
		// Initial capacity is capped at 8192 so a large or bogus length does not allocate
		// everything up front; the buffer grows only as bytes actually arrive.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		// Reserves the first 4 bytes as zeros so the caller can write the length back at offset 0
		// and the buffer matches the full packet layout.
		out.write(new byte[4], 0, 4);
		byte[] chunk = new byte[8192];
		// The length read from the stream counts its own 4-byte prefix, so only length - 4 payload
		// bytes follow; a length of 12 reads 8 more bytes after the 4 zero placeholder bytes.
		int remaining = length - 4;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			// A short stream ends with EOFException rather than returning a partly filled packet.
			if (n < 0) throw new EOFException();
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	private void WriteOut(CVMI cvmi) throws ITException, IOException, Exception {
		// Trap any requests to a closed session
		if (!wsSession.isOpen()) {
			throw new ITException(Messages.IntertestWebSocketClient_1);
		}
		if(intertestClient instanceof Connection) {
			Logger.DisplayPacket(cvmi, new Throwable());
		}
		byte[] bytes = cvmi.getArray();
		sendBinary(bytes);
		Logger.logPacket(bytes, CVMI.class, new Throwable(), wsSession.getId());
	}

	private void sendBinary(byte[] bytes) throws IOException {
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		wsSession.getBasicRemote().sendBinary(bb);
	}


	public boolean isConnected() {
		if (wsSession == null) return false;
		return wsSession.isOpen();
	}

	public void disconnect() throws IOException {
		if (wsSession != null) wsSession.close();
	}

	public String getSessionId() {
		if (wsSession != null) return wsSession.getId();
		return null;
	}

	public void setTimeout(int rtime) {
		if (wsSession != null) wsSession.setMaxIdleTimeout(rtime);
	}

	public void setIntertestClient(IWebSocketClient intertestClient) {
		this.intertestClient = intertestClient;
	}

	public Session getWsSession() {
		return wsSession;
	}



}
