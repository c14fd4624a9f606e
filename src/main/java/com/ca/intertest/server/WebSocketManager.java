/*
 * Keeps one shared Tyrus ClientManager and opens web socket connections through it. connect builds
 * the endpoint URI and gives a new IntertestWebSocketClient a fresh latch. It then waits on that
 * latch before returning the client. The method is synchronized and replaces the latch on each
 * call, so connects run one at a time.
 */
package com.ca.intertest.server;

import com.ca.intertest.common.Messages;
import com.ca.intertest.tools.ITException;

import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.glassfish.tyrus.client.ClientManager;

/**
 * 
 * Singleton class used to manage the web socket connections.
 * 
 */
public class WebSocketManager {

	private static WebSocketManager instance;

	ClientManager clientManager = ClientManager.createClient();

	private CountDownLatch messageLatch;

	private WebSocketManager() {
	}

	public synchronized static WebSocketManager getManager() {
		if (instance == null)
			instance = new WebSocketManager();
		return instance;
	}

	public synchronized IntertestWebSocketClient connect(
			IWebSocketClient client, ServerElement server) throws Exception {

		// One count per call; connect proceeds only once it reaches zero or the wait ends.
		messageLatch = new CountDownLatch(1);
		int timeout = ServerList.getInstance().getConnecttime();
		boolean connected = true;

		// https servers are reached with wss, all others with ws
		String socketProtocol = "WS";
		if (server.getProtocol().equalsIgnoreCase("HTTPS"))
			socketProtocol = "WSS";
		URI endpointURI = new URI(socketProtocol.toLowerCase() + "://"
				+ server.getHostname() + ":" + server.getPort()
				+ "/intertest/websocket");


		IntertestWebSocketClient wsClient = new IntertestWebSocketClient(
				messageLatch, client, server);
		clientManager.connectToServer(wsClient, endpointURI);
		// a timeout of 0 waits until the connection is made
		if (timeout == 0)
			try {
				messageLatch.await();
			} catch (InterruptedException e) {
				// An interrupted unbounded wait counts as a failed connection.
				connected = false;
			}
		else
			connected = messageLatch.await(timeout, TimeUnit.MILLISECONDS);


		// A timed-out or interrupted wait raises ITException with the host and port.
		if (!connected) {
			String errorMessage = String.format(Messages.Connection_3, server
					.getHostname(), server.getPort());
			throw new ITException(errorMessage);
		}

		wsClient.setIntertestClient(client);
		return wsClient;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		clientManager.shutdown();
		super.finalize();
	}

}
