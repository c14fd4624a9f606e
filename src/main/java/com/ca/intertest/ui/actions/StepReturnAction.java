/*
 * Sends a step-return request to the host debugger. selectionChanged lets the superclass run
 * first, then takes the session from the first selected tree item. It enables the action only when
 * that session is at a breakpoint and the item is a debugFile whose scan source is COBOL. run
 * repeats the breakpoint check and sends a CVMI batch through the talker. When the stepafter
 * option is on for a CICS session, the batch holds a step-set message ahead of an execute message
 * carrying the step-return submessage. Focus is restored in every case.
 */
package com.ca.intertest.ui.actions;

import com.ca.intertest.common.IT_TreeItem;
import com.ca.intertest.common.Logger;
import com.ca.intertest.debug.CVMI;
import com.ca.intertest.debug.DebugTalker;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.tools.BreakMessage;
import com.ca.intertest.tools.ExecuteMessage;
import com.ca.intertest.tools.StepSetMessage;
import com.ca.intertest.tools.scanCOBOL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public class StepReturnAction extends AbstractDebuggingAction {

	static final String cacopyright = "Copyright \ufffd 2017 CA";
	protected static final boolean stepafter = 
		Boolean.parseBoolean(Platform.getDebugOption("com.ca.intertest/option/stepafter"));
	public final static short CVMI_STEP_OVER = 1;
	/**
	 * Submessage value placed on the execute message to request a step return.
	 */
	public final static short CVMI_STEP_RETURN = 2;

	/**
	 * Sends a step return request to the debugging session.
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

			// The step-set message has to come before the execute message in the batch.
			if (stepafter && session.isCICS())
			{
				StepSetMessage stepmsg = new StepSetMessage();
				stepmsg.setAfter(session.isStepAfter());
				stepmsg.setProgram(breakmessage.getProgram());
				cvmi.addMessage(stepmsg);
			}

			ExecuteMessage msg = new ExecuteMessage();
			msg.setMessageID((short) 12);
			msg.setSubmessageID(CVMI_STEP_RETURN);
			// Uses the break message's short program name, while the step-set message above uses
			// the full program name.
			msg.setProgram(breakmessage.getShortProgram());
			msg.setStatement(breakmessage.getStatement());

			cvmi.addMessage(msg);

			talker.processExecute(cvmi);
		} catch (Exception e) {
			Logger.loggit(e);
		}
		finally
		{
			// Runs after both success and a logged failure.
			refocus();
		}
	}

	/**
	 * Allow or disallow the action here based on the customer's selection within the Debug view.
	 *
	 * @param action the action proxy that handles the presentation portion of the action
	 * @param selection currently selected view item
	 */
	public void selectionChanged(IAction action, ISelection selection) {

		super.selectionChanged(action, selection);

		debugFile debugfile = null;
		// Clearing the session first means that a selection yielding no session leaves the run
		// guard unmet.
		session = null;

		// disabled until a suitable selection is found
		action.setEnabled(false);

		if (selection instanceof IStructuredSelection) {

			selected = (IStructuredSelection) selection;

			Object obj = selected.getFirstElement();
			if (obj instanceof IT_TreeItem) {
				IT_TreeItem selItem = (IT_TreeItem) obj;
				obj = selItem.getObj();
				if (obj instanceof debugFile) {
					debugfile = (debugFile) obj;
					session = debugfile.getSession();
				}
				else if (obj instanceof debugSession) {
					session = (debugSession) obj;
				}				
			}

		}

		// Selecting a debugSession node gives a session but no debugFile, so the action stays
		// disabled; only a file in a COBOL scan source at a breakpoint enables it.
		if ((session != null) && session.isAtBreakpoint() && 
				(debugfile != null) && (debugfile.getScansource() instanceof scanCOBOL))
		{
			action.setEnabled(true);
		}
	}
}
