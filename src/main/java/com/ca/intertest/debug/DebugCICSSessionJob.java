package com.ca.intertest.debug;

import com.ca.intertest.common.Messages;
import com.ca.intertest.server.WSConnection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/*
 * The job that actually sets up the debugging session
 */

public class DebugCICSSessionJob extends Job {

	private debugSession session;
	private WSConnection connection;
	
	public DebugCICSSessionJob(String name, debugSession session, WSConnection connection) {
		super(name);
		this.session = session;
		this.connection = connection;
	}

	/*********************************************************************************
	 * Marks the session as being debugged, posts the snapshot, builds the
	 * breakpoint queue, posts the session and notifies the debug message listeners.
	 * 
	 * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
	 *********************************************************************************/
	protected IStatus run(final IProgressMonitor monitor) {
		IStatus result;

		try {
			// One work unit for snapshot and breakpoint setup, plus one for each child of the
			// session, which is presumably consumed by session.post.
			final int ticks = session.getChildren().length+1;
			monitor.beginTask(Messages.DebugCICSSessionJob_0, ticks);
			session.setDebug(); //mark the session

			// The false flag and null argument take the new-session path.
			session.postSnapshot(null, false); //this is a new session
			session.buildBreakpointQueue();//builds the breakpoint queue and the monitored collector list.
			
			monitor.worked(1);
			monitor.setTaskName(Messages.DebugCICSSessionJob_1);
			
			session.post(monitor);
			CVMI cvmi = new CVMI();
			// The init message is only wrapped in an event for listeners here; it is not sent by
			// this job.
			cvmi.addMessage(new InitMessage(session));
			
			final debugEvent event = new debugEvent(cvmi, null); //no CVMO
			session.fireDebugMessageListeners(event);
				
			
			result = Status.OK_STATUS;
		} catch (Exception e) {
			result = new Status(IStatus.ERROR, Messages.StartDebugAction_Title, Messages.StartDebugAction_Reason_text, e);
		}
		
		return (result);
	}
	
	protected void canceling(){
		// Unlike the batch job, cancelling does not end the session.
		super.canceling();
		connection.notifyClient();
	}

}
