/*
 * Starts the single FileServer selected in a view: selectionChanged keeps it and enables the
 * action only for it, and run shows the text startServer returns in an information dialog, or an
 * error dialog with the exception if it throws.
 */
package com.ca.intertest.ui.actions;

import com.ca.intertest.dialogs.IT_ErrorDialog;
import com.ca.intertest.server.FileServer;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

/**
 * Starts the selected server on the host: submits its JCL through FTP and shows the host's
 * answer, or the error.
 */
public class StartServerAction implements IViewActionDelegate {

	private static final String TITLE = "Start Server"; //$NON-NLS-1$

	private Shell shell;
	private FileServer server;

	public void init(IViewPart view) {
		shell = view.getSite().getShell();
	}

	public void run(IAction action) {
		try {
			MessageDialog.openInformation(shell, TITLE, server.startServer());
		} catch (Exception e) {
			IT_ErrorDialog.openError(shell, TITLE, "The server could not be started.", e); //$NON-NLS-1$
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
		IStructuredSelection sel = (IStructuredSelection) selection;
		Object obj = sel.getFirstElement();
		// Any selection other than exactly one FileServer clears server, so the action is enabled
		// only while it is set.
		server = (sel.size() == 1 && obj instanceof FileServer) ? (FileServer) obj : null;
		action.setEnabled(server != null);
	}
}
