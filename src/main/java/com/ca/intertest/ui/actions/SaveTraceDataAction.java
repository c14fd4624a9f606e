/*
 * Saves the trace log of a debug session as a trace file in the workspace project named after that
 * session. selectionChanged finds the session, either from the current page of the backtrace page
 * book or from the first selected tree item. It enables the action only when that session's trace
 * log has entries. run then asks for a file name and writes the file. It then refreshes the
 * project so the new file appears.
 */
package com.ca.intertest.ui.actions;

import com.ca.intertest.common.IT_TreeItem;
import com.ca.intertest.common.XMLTraceUtils;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.dialogs.SaveTraceDialog;
import com.ca.intertest.ui.views.backtrace.BacktracePage;
import com.ca.intertest.ui.views.backtrace.BacktracePageBook;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.part.IPage;

public class SaveTraceDataAction extends AbstractDebuggingAction {
	private IViewPart insideView;
	private Shell shell;
	IConsoleView viewer;
	
	public void saveTraceData() {
		// The shell comes from the view stored by init, so init must have run before this.
		shell = insideView.getViewSite().getShell();
		
		//create dialog to ask for name of trace file
		SaveTraceDialog dialog = new SaveTraceDialog(shell, getProject());
		int result = dialog.open();
		// Only the cancel code ends here, so any other dialog result goes on to save.
		if (result == IDialogConstants.CANCEL_ID) {
			return;
		}
		String filename = dialog.getFileName();
		
		// For example, a name of run1 gives run1.trace in the top folder of the project's
		// location.
		File file = new File(getProject().getLocation().toString() + File.separator + filename + "." + "trace");			
		XMLTraceUtils.saveTraceData(file, session);
		try {
			// A one-level refresh is enough because the file is written directly under the project
			// folder.
			getProject().refreshLocal(IResource.DEPTH_ONE, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	public void run(IAction action) {
		saveTraceData();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		boolean enabled= false;
		debugFile debugfile= null;
		// Resetting session first keeps a stale session from enabling the action when nothing
		// matches.
		session= null;
		
		// Inside the backtrace page book, the session of the current page is used and the
		// selection is ignored.
		if (book instanceof BacktracePageBook) {
			IPage currentpage= book.getCurrentPage();
			if (currentpage instanceof BacktracePage) session= ((BacktracePage)currentpage).getSession();
		}
		else if (selection instanceof IStructuredSelection) {
			selected= (IStructuredSelection)selection;
			Object obj= selected.getFirstElement();
			if (obj instanceof IT_TreeItem) {
				obj= ((IT_TreeItem)obj).getObj();
				if (obj instanceof debugFile) { 
					debugfile= (debugFile)obj;
					session= debugfile.getSession();
				}
				// A tree item may wrap either a debug file, which supplies its own session, or the
				// session itself.
				if (obj instanceof debugSession) session= (debugSession)obj;
			}
		}
		
		// An existing session with an empty trace log still leaves the action disabled.
		if (session != null && session.getTracelog().size() != 0) enabled = true;
		action.setEnabled(enabled);
	}

	/**
	 * @see com.ca.intertest.ui.actions.AbstractDebuggingAction#init(org.eclipse.ui.IViewPart)
	 */
	public void init(IViewPart view) {
		super.init(view);

		this.insideView = view;
	}
	
	public IProject getProject() {
		// The project is looked up by the session's name, so a session must be set before this is
		// called.
		return ResourcesPlugin.getWorkspace().getRoot().getProject(session.getName());
	}
}
