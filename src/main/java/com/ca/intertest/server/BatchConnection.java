package com.ca.intertest.server;

/**
 * Adds nothing to WSConnection; exists so batch servers get their own connection type.
 */
public class BatchConnection extends WSConnection {

	static final String cacopyright = "Copyright \ufffd 2017 Example Corp";
	/**
	 * Creates a new <code>BatchConnection</code>  for the given <code>ServerElement</code>.
	 * 
	 * @param server <code>ServerElement</code> for this Server.
	 */ 
	public BatchConnection(ServerElement server) {
		super(server);
	}
}
