package com.ca.intertest.ui.actions;

import com.ca.intertest.wizards.BatchDebugDisconnectWizard;
import com.ca.intertest.wizards.CICSDebugDisconnectWizard;
import com.ca.intertest.wizards.DebugDisconnectWizard;
import com.ca.intertest.wizards.IntertestWizardDialog;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;

/**
 * Stops or disconnects the debugging session of the selection: opens the disconnect wizard of
 * its session type.
 */
public class DisconnectDebugAction extends AbstractDebuggingAction {

	private Shell shell;

	@Override
	public void init(IViewPart view) {
		super.init(view);
		// The view's shell becomes the parent of the wizard dialog.
		shell = view.getSite().getShell();
	}

	public void run(IAction action) {
		// session is non-null here, because selectionChanged() enables the action only then.
		DebugDisconnectWizard wizard = session.isCICS() ? new CICSDebugDisconnectWizard(session)
				: new BatchDebugDisconnectWizard(session);
		IntertestWizardDialog dialog = new IntertestWizardDialog(shell, wizard);
		dialog.create();
		dialog.open();
		// Runs after open() returns, whatever the wizard's result.
		refocus();
	}

	/**
	 * Enabled while the session of the selection is debugging, whether at a breakpoint or not.
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// The superclass is called first so that session reflects the new selection before
		// enablement is decided.
		super.selectionChanged(action, selection);
		action.setEnabled(session != null && session.isDebugging());
	}
}
