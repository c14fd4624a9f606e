package com.ca.intertest.debug;

import com.ca.intertest.common.Messages;
import com.ca.intertest.server.ServerElement;
import com.ca.intertest.server.WSConnection;
import com.ca.intertest.tools.GDSNMessage;
import com.ca.intertest.tools.ITException;

import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

/**
 * 
 * This job handles the initialization of a new debug session.
 *
 */

public class DebugBatchSessionJob extends Job {

	private debugSession session;	
	private WSConnection connection;
	
	public DebugBatchSessionJob(String name, debugSession session, WSConnection connection) {
		super(name);
		this.session = session;
		this.connection = connection;
	}
	
	/**********************************************************************
	 * The run method builds the collector and breakpoint messages, signs
	 * on and submits them to the server.  On failure it returns an error
	 * status and resets the debug flag on the session.
	 **********************************************************************/
	@SuppressWarnings("unchecked")
	protected IStatus run(final IProgressMonitor monitor) {
		IStatus result=null;
		// The task has three work units: collectors, submit, and completion.
		monitor.beginTask(Messages.DebugBatchSessionJob_2, 3);
		CVMI cvmi = new CVMI();
		ServerElement server = session.getServer();
		result = Status.OK_STATUS;
		// The debug flag is set before building; each error return below resets it.
		session.setDebug();
		
		//First set up the data collectors and send them to the server.
		try {
			cvmi.addMessage(new InitMessage(session));
		} catch (ITException e2) {
			session.resetDebug();
			return new Status(IStatus.ERROR, Messages.StartDebugAction_Title, Messages.StartDebugAction_Reason_text, e2);
		} catch (Exception e) {
			session.resetDebug();
			return new Status(IStatus.ERROR, Messages.StartDebugAction_Title, Messages.StartDebugAction_Reason_text, e);
		}
		
//		Build the collector list
	
		Iterator<String> iterator = ((debugBatchSession)session).getProtsymlist().iterator();
		
		while (iterator.hasNext()) {
			String item = iterator.next();
			GDSNMessage msg = new GDSNMessage();
			msg.setDSName(item);
			cvmi.addMessage(msg);
		}
		
		// Counts the messages before breakpoints are added, so a size that stays unchanged means
		// no breakpoints were queued. For example, init plus two collector datasets gives a count
		// of 3; still 3 afterwards means an error.
		int count = cvmi.size();
		session.buildBreakpointQueue();//builds the breakpoint queue and the monitored collector list.
		session.getQueue().buildMonitoredList(cvmi);

		monitor.worked(1);
		if (cvmi.size() == count) { //we haven't set any breakpoints but have sent collectors
			ITException itException = new ITException(Messages.DebugBatchSessionJob_0);
			session.resetDebug();
			return new Status(IStatus.ERROR, Messages.StartDebugAction_Title, Messages.StartDebugAction_Reason_text, itException);
		}
		
		monitor.setTaskName(Messages.DebugBatchSessionJob_3);
		// The sign-on goes last, after the init, collector and breakpoint messages.
		SignonMessage msg = new SignonMessage();
		msg.setUserid(server.getUser());
		msg.setPassword(server.getPassword()); //explicitly put in the password
		cvmi.addMessage(msg);
		// The session is bound to the connection before submitting, so that replies can be routed
		// to it.
		connection.setDebugSession(session); //set the debug session
		connection.processSubmitJob(cvmi);
		monitor.worked(1);
		
		monitor.setTaskName(Messages.DebugBatchSessionJob_4);
		
		monitor.worked(1);
		
		int rc = connection.getErrorLevel();
		
		if (rc == 0) {
			
			
			final debugEvent event = new debugEvent(cvmi, null); //no CVMO
			// Listeners are notified asynchronously on the UI thread, so this job does not wait
			// for them.
			Display.getDefault().asyncExec(new Runnable(){
				public void run() {
				session.fireDebugMessageListeners(event);
				}
			});
			
			
		} else {
			result = new Status(IStatus.ERROR, Messages.StartDebugAction_Title, 
					Messages.StartDebugAction_Reason_text + ": " +
					connection.getErrorMessage());
			session.resetDebug(); //turn off the debug flag on the session
		}
		
		return result;
	}
	
	protected void canceling(){
		// The session is ended before cancellation is marked, and the connection is woken
		// afterwards so that any wait on it returns.
		session.endSession();
		super.canceling();
		connection.notifyClient();
	}

}
