/*
 * Sends one step-forward request to the host debugger for the session stored by the inherited
 * selection handling. run does nothing unless that session is at a breakpoint. It builds one CVMI
 * batch and sends it through the session's talker. When the stepafter option is on for a CICS
 * session, a step-set message goes ahead of an execute message for the current break program and
 * statement. Focus is restored afterwards, even after an error.
 */
package com.ca.intertest.ui.actions;

import com.ca.intertest.common.Logger;
import com.ca.intertest.debug.CVMI;
import com.ca.intertest.debug.DebugTalker;
import com.ca.intertest.tools.BreakMessage;
import com.ca.intertest.tools.ExecuteMessage;
import com.ca.intertest.tools.StepSetMessage;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;

/**
 * This class manages the "step forward" action.
 */
public class StepDebugAction extends AbstractDebuggingAction {

	static final String cacopyright = "Copyright \ufffd 2017 CA";
	/**
	 * Read once at class load from the Eclipse debug options; an absent option parses to false.
	 */
	protected static final boolean stepafter = 
		Boolean.parseBoolean(Platform.getDebugOption("com.ca.intertest/option/stepafter"));

	/**
	 * Causes debugging to step forward to the next line of source.
	 */
	public void run(IAction action) {

		if ((session == null) || !session.isAtBreakpoint())
		{
			return;
		}

		DebugTalker talker = session.getTalker();
		BreakMessage breakmessage = talker.getBreakmessage();

		try {
			CVMI cvmi = new CVMI();

			// The step-set message is added before the execute message, so it is in the batch
			// ahead of the step.
			if (stepafter && session.isCICS())
			{
				StepSetMessage stepmsg = new StepSetMessage();
				stepmsg.setAfter(session.isStepAfter());
				stepmsg.setProgram(breakmessage.getProgram());
				cvmi.addMessage(stepmsg);
			}

			ExecuteMessage msg = new ExecuteMessage();
			msg.setMessageID((short) 12);
			msg.setProgram(breakmessage.getProgram());
			msg.setStatement(breakmessage.getStatement());

			cvmi.addMessage(msg);

			talker.processExecute(cvmi);
		} catch (Exception e) {
			Logger.loggit(e);
		}
		finally
		{
			refocus();
		}
	}
}
