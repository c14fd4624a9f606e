package com.ca.intertest.ui.actions;

import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.ui.lister.ListerEditor;
import com.ca.intertest.wizards.MemoryWizardDialog;
import com.ca.intertest.wizards.StorageWizard;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

@SuppressWarnings("restriction")
public class StorageDialogAction implements IEditorActionDelegate {

	static final String cacopyright = "Copyright \ufffd 2017 CA";
	private ListerEditor editor;

	public StorageDialogAction() {
		super();
	}

	/**
	 * @see IEditorActionDelegate#setActiveEditor(IAction, IEditorPart)
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		// Any other editor clears the field.
		if (targetEditor instanceof ListerEditor)
			editor = (ListerEditor) targetEditor;
		else
			editor = null;
	}

	/**
	 * @see IActionDelegate#run(IAction)
	 */
	@SuppressWarnings("deprecation")
	public void run(IAction action) {

		Shell shell = editor.getSite().getShell();
		StorageWizard wizard = new StorageWizard ();
		wizard.init (editor);

        MemoryWizardDialog dialog = new MemoryWizardDialog (shell, wizard);
        dialog.create ();

        dialog.open ();
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {

		// Enable the option under the following conditions:
		// 1. The editor is present.
		// 2. The debug session exists for the editor resource element.
		// 3. The session is CICS and is at a break point.

		boolean enabled = false;

		if (editor != null) {

			IResource resource = editor.getResource();
			// The session is looked up through the editor's resource, and the selection argument
			// is not used.
			debugSession session = Debug.getInstance().getSession(resource);

			if (session != null) {
				if (session.isCICS()) {
					// Storage display is offered only for CICS sessions stopped at a breakpoint.
					enabled = session.isAtBreakpoint();
				}
			}
		}

		action.setEnabled(enabled);
	}
}
