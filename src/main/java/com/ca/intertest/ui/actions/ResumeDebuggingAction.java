/*
 * Resumes a program stopped at a breakpoint by sending an execute request through the session's
 * debug talker. The request reuses the program and statement from the talker's last break message.
 * Focus is restored afterwards whether or not the send succeeded.
 */
package com.ca.intertest.ui.actions;

import com.ca.intertest.common.Logger;
import com.ca.intertest.debug.DebugTalker;
import com.ca.intertest.tools.BreakMessage;
import com.ca.intertest.tools.ExecuteMessage;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

public class ResumeDebuggingAction extends AbstractDebuggingAction {
	
	static final String cacopyright= "Copyright \ufffd 2017 Example Vendor";
	
	public ResumeDebuggingAction() {
		super();
	}

	/*
	 *  (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		// Without an attached session that is stopped at a breakpoint there is no break message to
		// continue from, so nothing is sent.
		if (session == null || !session.isAtBreakpoint()) return;
		
		DebugTalker talker= session.getTalker();
		BreakMessage breakmessage= talker.getBreakmessage();
		
		try {   
             ExecuteMessage msg= new ExecuteMessage();
             // message id 10: execute
             msg.setMessageID((short)10);
             // Program and statement are copied from the break message so that execution resumes
             // exactly where it stopped.
             msg.setProgram(breakmessage.getProgram());
             msg.setStatement(breakmessage.getStatement());
             talker.processExecute(msg);
                
	    } 
	    catch (Exception e) {
	    	// A failed send is logged; the finally block still refocuses.
	    	Logger.loggit(e);
	    	return;
	    }
	    finally {
	    	// This runs on both the success path and the early return in the catch block.
	    	refocus();
	    }
	}

	/*
	 *  (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// All selection handling, including which session this action targets, is left to the
		// superclass.
		super.selectionChanged(action, selection);
	}

}
