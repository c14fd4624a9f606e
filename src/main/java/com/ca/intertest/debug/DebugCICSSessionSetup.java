package com.ca.intertest.debug;

import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.server.CICSConnection;
import com.ca.intertest.server.Connection;
import com.ca.intertest.tools.DebugMessage;
import com.ca.intertest.tools.INQSYSMessage;
import com.ca.intertest.tools.INQSYSResponseMessage;
import com.ca.intertest.tools.ITException;

import org.eclipse.core.runtime.jobs.Job;

/**
 * 
 * This class handles the job for setting up a debugging session.
 * It handles the basic setup for the selected session; the
 * session is processed by a discrete call to launch().
 *
 */
public class DebugCICSSessionSetup extends DebugSessionSetup {
	static final String cacopyright = "Copyright \ufffd 2017 CA";

	/************************************************************************************************
	 * The constructor; the base class checks the server and connects.
	 * 
	 * @param session	The debugSession we are connecting to
	 * @throws ITException
	 ***********************************************************************************************/

	public DebugCICSSessionSetup(debugSession session) throws ITException, Exception {
		super(session);
	}

	
	/**********************************************************************************************
	 * 
	 * We try to connect to the server
	 * 
	 * @return		boolean 	true if we connect and set up the session correctly
	 **********************************************************************************************/
	protected boolean connect() {
		
		try {
			connection = new CICSConnection(server, session);
			// Created without connecting; setSessionInfo connects explicitly and terminates the
			// session again afterwards.
			connection.connect(false); //do not connect and talk by default
			session.setConnection(connection);
			CVMO cvmo = setSessionInfo();
			// Success depends only on the error level of the sign-on, init and INQSYS exchange.
			if (cvmo.getErrorLevel() == 0) {
				return (true);
			} else {
				return (false);
			}
		} catch (Exception e) {
			Logger.loggit( e);
			return (false);
		}
	}
	
		
	/*****************************************************************************************************
	 * Builds and schedules the CICS initialization job and registers it with the session.
	 * The job is returned so that controls can be put on the Job itself if necessary.
	 * 
	 * @return				DebugCICSSessionJob
	 * @throws Exception
	 ******************************************************************************************************/
	public Job launch() throws Exception {
		DebugCICSSessionJob debugCICSJob = new DebugCICSSessionJob(Messages.DebugCICSSessionSetup_1+session.getName(), session, connection);
		debugCICSJob.setPriority(Job.LONG);
		debugCICSJob.schedule();
		session.setInitializationJob(debugCICSJob);
		return (debugCICSJob);
	}
	
	
	/*******************************************************************************************
	 * Signs on, sends the init and INQSYS messages and captures the session
	 * variables returned via the INQSYS response in the CVMO.
	 *******************************************************************************************/
	
	private CVMO setSessionInfo(){
		// If anything fails before processing, this empty CVMO is returned; its default error
		// level then decides success.
		CVMO cvmo = new CVMO();
		CVMI cvmi = new CVMI();
		
		try {
			cvmi.addMessage(new SignonMessage(session.getServer()));
			cvmi.addMessage(new InitMessage(session));
			cvmi.addMessage(new INQSYSMessage());
			
			if (connection != null) {
				//force the session to connect
				boolean result = connection.connect(true);
				if (result) {
					cvmo = connection.process(cvmi);
					if (cvmo.getErrorLevel() == 0){
						for (DebugMessage message: cvmo.getMessages()) {
							// Message ID 48 marks the INQSYS response, and its system fields are
							// copied into the session.
							if (message.getMessageID() == 48) { //INQSYS response
								INQSYSResponseMessage inqmsg = (INQSYSResponseMessage)message;
								session.setVersion(inqmsg.getSystemVersion());
								session.setAFloat(inqmsg.isAFloat());
								session.setWideRegs(inqmsg.isWideRegs());
							}
						}
					} else {
						// A server-side error is shown to the user, and connect() then reports
						// failure.
						Connection.displayError(cvmo, Messages.DebugCICSSessionSetup_0);
					}
					((CICSConnection)connection).terminateCICSSession();
				}
			}
		} catch  (Exception e) {
			Logger.loggit(e);
		}
		
		return (cvmo);
	}		
			
	}
