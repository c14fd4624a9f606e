/*
 * Opens a configuration wizard for a debugFile picked in a view: selectionChanged keeps the
 * debugFile of a single selected IT_TreeItem and enables the action only then, and run picks the
 * CICS or batch wizard by that file's session and shows it in a dialog on the view's shell.
 */
package com.ca.intertest.ui.actions;

import com.ca.intertest.common.IT_TreeItem;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.wizards.BatchConfigWizard;
import com.ca.intertest.wizards.CICSConfigWizard;
import com.ca.intertest.wizards.IntertestWizardDialog;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

/**
 * Opens the debug settings of the selected program, terminal or transaction: the CICS or the
 * batch configuration wizard, by the type of its session.
 */
public class ProgramSettingsAction implements IViewActionDelegate {

	private Shell shell;
	private debugFile debugfile;

	public void init(IViewPart view) {
		shell = view.getSite().getShell();
	}

	public void run(IAction action) {
		Wizard wizard = debugfile.getSession().isCICS() ? new CICSConfigWizard(debugfile)
				: new BatchConfigWizard(debugfile);
		IntertestWizardDialog dialog = new IntertestWizardDialog(shell, wizard);
		dialog.create();
		dialog.open();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// Cleared first, so a selection of several items, or of an item that holds no debugFile,
		// leaves nothing stale for run and disables the action.
		debugfile = null;
		IStructuredSelection sel = (IStructuredSelection) selection;
		if (sel.size() == 1 && sel.getFirstElement() instanceof IT_TreeItem) {
			Object obj = ((IT_TreeItem) sel.getFirstElement()).getObj();
			if (obj instanceof debugFile)
				debugfile = (debugFile) obj;
		}
		action.setEnabled(debugfile != null);
	}
}
