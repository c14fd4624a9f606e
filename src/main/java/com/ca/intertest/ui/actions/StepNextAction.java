package com.ca.intertest.ui.actions;

import com.ca.intertest.common.IT_TreeItem;
import com.ca.intertest.common.Logger;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.tools.BackStepMessage;
import com.ca.intertest.ui.views.backtrace.BacktracePage;
import com.ca.intertest.ui.views.backtrace.BacktracePageBook;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.part.IPage;

/**
 * This class manages the "Step Next" debugging action.
 * It is disabled unless the IP is in range 1 to the bottom of the trace.
 */
public class StepNextAction extends AbstractDebuggingAction {

	static final String cacopyright = "Copyright \ufffd 2017 CA";

	/**
	 * Causes debugging to step next to the next line of source.
	 */
	public void run(IAction action) {

		if ((session == null) || !session.isAtBreakpoint())
		{
			return;
		}

		try {
			BackStepMessage msg = new BackStepMessage();
			msg.setSubmessageID((short) 8);
			msg.setCount(1);
			session.getTalker().processExecute(msg);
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

		boolean enabled = false;
		debugFile debugfile = null;
		session = null;

		// A backtrace page book takes precedence over the tree selection as the session source.
		if (book instanceof BacktracePageBook) {

			BacktracePageBook pagebook = (BacktracePageBook) book;
			IPage currentpage = pagebook.getCurrentPage();

			if (currentpage instanceof BacktracePage) {
				BacktracePage page = (BacktracePage) currentpage;
				session = page.getSession();
			}
		} else if (selection instanceof IStructuredSelection) {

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

		if ((session != null) && session.isAtBreakpoint()) {

			// check we are not already at the end of the run unit
			int ip = session.getCurrentIP();
			// The IP must lie between 1 and the trace log size minus 1. With 10 entries, for
			// example, IPs 1 to 9 enable the action, and 0 or 10 do not.
			enabled = ip > 0 && ip < session.getTracelog().size();
		}

		action.setEnabled(enabled);
	}
}
