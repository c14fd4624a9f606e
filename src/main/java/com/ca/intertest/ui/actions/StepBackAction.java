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
 * This class manages the "Step Back" debugging action.
 * It is disabled unless the IP is above 1.
 */
public class StepBackAction extends AbstractDebuggingAction {

	static final String cacopyright = "Copyright \ufffd 2017 CA";

	/**
	 * Causes debugging to step back to the previous line of source.
	 */
	public void run(IAction action) {

		if ((session == null) || !session.isAtBreakpoint())
		{
			return;
		}

		try {
			BackStepMessage msg = new BackStepMessage();
			// Submessage 4 is the step-back request, and 8 is used for step next.
			msg.setSubmessageID((short) 4);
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

		// A backtrace page book takes precedence, so the page's session is used and the tree
		// selection is ignored.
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

		// The IP must be above 1 to step back. For example, an IP of 1 means there is nothing
		// earlier to return to.
		if ((session != null) && session.isAtBreakpoint()) {

			// check we are not already at the start of the run unit
			int ip = session.getCurrentIP();
			enabled = ip > 1;
		}

		action.setEnabled(enabled);
	}
}
