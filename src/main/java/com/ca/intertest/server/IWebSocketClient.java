package com.ca.intertest.server;

/**
 * Define the operation required for a web socket client
 * 
 *
 */
public interface IWebSocketClient {

	/**
	 * Register the client with this interface
	 * @param client
	 */
	public void setClient( IntertestWebSocketClient client);
}
