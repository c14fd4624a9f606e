/*
 * Runs a new-copy for a program chosen in a debugger tree view. selectionChanged keeps a session
 * only when the first selected item sits under a CICS session that is debugging, and it also keeps
 * a program name when that item wraps a program file. run then uses that name or asks for one in a
 * dialog before handing the work to NewCopy.
 */
package com.ca.intertest.ui.actions;

import com.ca.intertest.common.IT_TreeItem;
import com.ca.intertest.common.TreeType;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.dialogs.NewCopyDialog;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class NewCopyAction implements IViewActionDelegate {

	static final String cacopyright = "Copyright \ufffd 2017 Example Corp"; //$NON-NLS-1$
	/**
	 * NEW COPY to the CICS server.
	 */

	private Shell shell;
	private String program;
    private debugSession session;
	
	public NewCopyAction() {
	}

	public void init(IViewPart view) {
		shell = view.getSite().getShell();
	}

	public void run(IAction action) {
		
		// The program comes from the selection when possible; otherwise the user is asked for a
		// name.
		// A name typed in the dialog is used for this run only.
		String name = program;
		if ( name == null || name.length() == 0) {

			NewCopyDialog dialog = new NewCopyDialog(shell);
			dialog.create();
			if (dialog.open() != Window.OK) {
				return;
			}

			name = dialog.getProgram();
		}
		
		if ( name.length() > 0 ) {
			NewCopy newcopy = new NewCopy(shell,session,name);
			newcopy.run();
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// Both fields are cleared on every selection change, so a previous selection's program is
		// not carried over.
		session = null;
		program = null;
		
		IStructuredSelection sel = (IStructuredSelection) selection;

		Object obj = sel.getFirstElement();
		
		if ( obj instanceof IT_TreeItem ) {
			IT_TreeItem root = ((IT_TreeItem) obj).getRoot();

			if ( root != null && root.getType() == TreeType.SESSION ) {

				session = (debugSession) root.getObj();
				//CICS only!
				if ( ! ( session.isCICS() && session.isDebugging() ) ) {
					session = null;
				} else {
					obj = ((IT_TreeItem) obj).getObj();
				}
			} 
			
			// obj is a debugFile here only after it was replaced by the item's own object under a
			// CICS debugging session; the file's own session then becomes the target.
			if ( obj instanceof debugFile) {
	
				final debugFile debugfile = (debugFile) obj;
				
				session = debugfile.getSession();
				
				if ( debugfile.isProgram()) {
					program = debugfile.getName();
				} 
				
			} 
		}

		action.setEnabled(session != null);
		
	}
	
}
