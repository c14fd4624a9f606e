package com.ca.intertest.debug;

import com.ca.intertest.common.Messages;
import com.ca.intertest.server.ServerElement;
import com.ca.intertest.server.WSConnection;
import com.ca.intertest.tools.ITException;

import org.eclipse.core.runtime.jobs.Job;

/**
 * 
 * This class handles the job for setting up a debugging session.
 * It handles the basic setup for the selected session and then
 * provides a discrete call to the correct job class.
 *
 */

public abstract class DebugSessionSetup {
	static final String cacopyright = "Copyright \ufffd 2017 CA";

	protected WSConnection connection = null;
	protected debugSession session;
	protected ServerElement server;
	/**
	 * Read from the messages when the class loads; it names the file server in the missing-server
	 * error.
	 */
	protected static final String FILE_SERVER = Messages.DebugSessionSetup_3;
	
	/************************************************************************************************
	 * The constructor for the base class connection.
	 * 
	 * It checks that the session has a server and then connects to it.
	 * 
	 * @param session 	The debugSession we are connecting to
	 * @throws ITException
	 ************************************************************************************************/
	public DebugSessionSetup(debugSession session) throws ITException, Exception {
		// The constructor calls the abstract connect() before any subclass field initializers have
		// run. Subclasses must therefore rely only on the fields set here, namely session and
		// server.
		String message;
		
		this.session = session;
		server = session.getServer(); //get the server element
		
		//Has the file server been set properly
		
		if (server == null) {
			// A session with no server fails before any connection attempt.
			message = String.format(Messages.DebugSessionSetup_4, 
										FILE_SERVER);
			throw new ITException(message);
		}
		
		//try to connect. If we cannot, issue this and pop 
		//out.
		
		if (this.connect() == false) {
			throw new ITException(String.format(Messages.DebugSessionSetup_6, 
										server.getName()));   	
		} 
	}

	
	/**********************************************************************************
	 * The actual connect method.  Each class that implements this makes the
	 * connection to the given server and ensures that the session is set up.
	 * 
	 * @return		true if the connection was made
	 **********************************************************************************/
	protected abstract boolean connect();
	/**
	 * Implementations schedule the initialization job and return it to the caller.
	 */
	public abstract Job launch() throws Exception ;
}
