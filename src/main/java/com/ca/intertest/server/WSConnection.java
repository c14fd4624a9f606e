/*
 * Connects to the server over a web socket client obtained from WebSocketManager and exchanges
 * CVMI requests for CVMO replies. connect opens the socket and may log in, and process logs in
 * before it hands the request to processRaw, which calls client.processBlocking. After each
 * request the reply's error level, message and count are copied into the inherited fields, so
 * callers read the status from the connection. notifyClient wakes threads waiting on the client's
 * monitor.
 */
package com.ca.intertest.server;

import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.debug.CVMI;
import com.ca.intertest.debug.CVMO;
import com.ca.intertest.debug.StatusMessage;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.tools.HexUtil;
import com.ca.intertest.tools.ITException;
import com.ca.intertest.tools.ITSecurityException;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.channels.UnresolvedAddressException;

public class WSConnection extends Connection implements IWebSocketClient {
	private IntertestWebSocketClient client;

	protected WSConnection(ServerElement server) {
		super(server);
	}

	@Override
	public boolean connect(boolean logon) throws Exception {
		super.initStatus();

		// When already connected, nothing is opened and true is returned.
		if (!connected)
			try {
				WebSocketManager wsManager = WebSocketManager.getManager();
				client = wsManager.connect(this, server);

				// logon if necessary
				if (logon && !loggedin)
					login();

				// Set only after the socket and any login succeed, so a failure in either leaves
				// it false.
				connected = true;
			} catch (UnresolvedAddressException e) {
				// An unresolved host or refused connection gives level 16 and an ITException,
				// while any other failure gives level 4 and is rethrown unchanged.
				errorLevel = 16;
				errorMessage = String.format(Messages.Connection_4,
						server.getHostname(), server.getPort(), HexUtil.getErrorText(e));
				throw new ITException(errorMessage);
			} catch (ConnectException e) {
				errorLevel = 16;
				errorMessage = String.format(Messages.Connection_2,
						server.getHostname(), server.getPort(), HexUtil.getErrorText(e));
				throw new ITException(errorMessage);
			} catch (Exception e) {
				errorLevel = 4;
				String error = HexUtil.getErrorText(e);
				errorMessage = String.format(Messages.Connection_5,
						server.getHostname(), server.getPort(), error);
				throw e;
			}

		return connected;
	}

	@Override
	public int disconnect() {

		if (client != null) {
			try {
				client.disconnect();
			} catch (IOException e) {
				errorLevel = 32;
				errorMessage = HexUtil.getErrorText(e);
			}
		}
		connected = false;
		loggedin = false;
		return errorLevel;
	}

	public CVMO process(CVMI cvmi) {
		CVMO cvmo;

		int result = 0;
		try {
			result = login();
		} catch (ITSecurityException e) {
			Logger.loggit(e);
			showSecurityFailure(e);
		}

		// An ITSecurityException leaves result at 0, so the request is still sent after the
		// failure is shown.
		if (result == 0) {
			// all other errors reported by the transport server
			cvmo = processRaw(cvmi);
			// if no messages then at least return error
			if (cvmi.size() > 0 && cvmo.size() == 0)
				cvmo.addMessage(new StatusMessage((short) 4,
						Messages.Connection_8));
		} else {
			// failed to log in so get the messages
			StatusMessage msg;
			// A login result of 4 gets a fixed message, and any other nonzero result reports the
			// level and message that login left.
			if (result == 4)
				msg = new StatusMessage((short) result,
						Messages.Connection_9);
			else
				msg = new StatusMessage((short) errorLevel, errorMessage);
			// processor error so just send back the error
			cvmo = new CVMO();
			cvmo.addMessage(msg);
			processStatusMessages(cvmi, cvmo);
		}
		errorLevel = cvmo.getErrorLevel();
		errorMessage = cvmo.getErrorMessage();
		errorCount = cvmo.getErrorCount();
		return cvmo;
	}

	/**
	 * Synchronized so one request at a time runs per connection. An ITException yields level 63
	 * and keeps the connection, while any other exception yields 64 and marks it disconnected.
	 */
	protected synchronized CVMO processRaw(CVMI cvmi) {
		// Created up front so the catch blocks have a reply to add their message to when
		// processBlocking throws.
		CVMO cvmo = new CVMO();
		errorCount = 0;
		errorLevel = 0;
		errorMessage = Messages.Connection_6;

		try {
			cvmo = client.processBlocking(cvmi);
		} catch (ITException e) {
			Logger.loggit(e);
			cvmo.addMessage(new StatusMessage((short) 63,
					Messages.Connection_11 + HexUtil.getErrorText(e)));
		} catch (Exception e) {
			Logger.loggit(e);
			connected = false;
			cvmo.addMessage(new StatusMessage((short) 64,
					Messages.Connection_13 + HexUtil.getErrorText(e)));
		} finally {
			// Runs on success and failure alike, so the status fields always match the returned
			// reply.
			processStatusMessages(cvmi, cvmo);
			errorLevel = cvmo.getErrorLevel();
			errorMessage = cvmo.getErrorMessage();
			errorCount = cvmo.getErrorCount();
		}

		return cvmo;
	}

	public CVMO processSubmitJob(CVMI cvmi) {
		client.setMessagetrap();
		return processRaw(cvmi);
	}

	/**
	 * @param client
	 *            the client to set
	 */
	@Override
	public void setClient(IntertestWebSocketClient client) {
		this.client = client;
	}

	public debugSession getDebugSession() {
		return session;
	}

	public void setDebugSession(debugSession session) {
		this.session = session;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		if (client != null)
			if (client.isConnected()) {
				client.disconnect();
			}
		super.finalize();
	}

	/**
	 * notifyAll must be called while holding the client's monitor, otherwise it throws
	 * IllegalMonitorStateException.
	 */
	public void notifyClient() {
		// notify the blocking process
		synchronized (client) {
			client.notifyAll();
		}
	}
}
