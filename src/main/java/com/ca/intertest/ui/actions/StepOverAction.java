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

/**
 * This class manages the "step over" action.
 */
public class StepOverAction extends AbstractDebuggingAction {

	static final String cacopyright = "Copyright \ufffd 2017 CA";
	protected static final boolean stepafter = 
		Boolean.parseBoolean(Platform.getDebugOption("com.ca.intertest/option/stepafter"));
	public final static String CVMI_STEP_OVER = "1";
	public final static String CVMI_STEP_RETURN = "2";

	/**
	 * Causes debugging to step over to the next line of source.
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

			// The step-set message must come before the execute message in the same CVMI, so it
			// applies to this step.
			if (stepafter && session.isCICS())
			{
				StepSetMessage stepmsg = new StepSetMessage();
				stepmsg.setAfter(session.isStepAfter());
				stepmsg.setProgram(breakmessage.getProgram());
				cvmi.addMessage(stepmsg);
			}

			ExecuteMessage msg = new ExecuteMessage();
			msg.setMessageID((short) 12);
			// Unlike StepReturnAction, the submessage here is passed as the string "1" rather than
			// a short.
			msg.setSubmessageID(CVMI_STEP_OVER);
			msg.setProgram(breakmessage.getShortProgram());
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

	/**
	 * Allow or disallow the action here based on the customer's selection within the Debug view.
	 *
	 * @param action the action proxy that handles the presentation portion of the action
	 * @param selection currently selected view item
	 */
	public void selectionChanged(IAction action, ISelection selection) {

		// Runs the base handling first, then overrides the enabled state below.
		super.selectionChanged(action, selection);

		debugFile debugfile = null;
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

		// Enabled only at a breakpoint with a debugFile selected whose source was scanned as
		// COBOL. Selecting the session node alone leaves it disabled.
		if ((session != null) && session.isAtBreakpoint() && 
				(debugfile != null) && (debugfile.getScansource() instanceof scanCOBOL))
		{
			action.setEnabled(true);
		}
	}
}
