package com.ca.intertest.debug;

import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.server.BatchConnection;
import com.ca.intertest.tools.ITException;

import org.eclipse.core.runtime.jobs.Job;

/**
 * 
 * This class builds the job to set up the connection to the server
 * and submit the batch debug job.
 *
 */

public class DebugBatchSessionSetup extends DebugSessionSetup {
	/**
	 * The constructor connects through the base class, so a setup object only exists once
	 * connect() has succeeded.
	 */
	static final String cacopyright = "Copyright \ufffd 2017 CA";

	public DebugBatchSessionSetup(debugSession session) throws ITException, Exception {
		super(session);
	}

	
	/******************************************************************************************
	 * Connects to the server.
	 * 
	 * @see com.ca.intertest.debug.DebugSessionSetup#connect()
	 ******************************************************************************************/

	protected boolean connect() {
		
		boolean result = false;
		try {
			// Connection failures are logged and reported as false, which makes the base
			// constructor throw.
			connection = new BatchConnection(server);
			//always try to connect
			result = connection.connect(true);
			// The connection is attached to the session even when connecting fails.
			session.setConnection(connection);
		} catch (Exception e) {
			Logger.loggit(e);
		}
		
		return (result);
	}

	
	/******************************************************************************************
	 * Builds and schedules the batch initialization job and registers it with the session.
	 * 
	 * The job is returned so that controls can be put on the Job itself if necessary.
	 * 
	 * @return			DebugBatchSessionJob
	 * @throws Exception
	 ******************************************************************************************/
	public Job launch() throws  Exception {
		DebugBatchSessionJob debugBatchJob = new DebugBatchSessionJob(Messages.DebugBatchSessionSetup_0+session.getName(), session, connection);
		// LONG priority lets shorter jobs run ahead of this initialization.
		debugBatchJob.setPriority(Job.LONG);
		debugBatchJob.schedule();
		// The job is registered with the session after scheduling, so it may already be running
		// when the session learns of it.
		session.setInitializationJob(debugBatchJob);
		return (debugBatchJob);
	}

}
