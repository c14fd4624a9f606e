/*
 * Shows where the debugger is stopped. When the action's session is at a breakpoint, run opens the
 * file the DebugTalker reports in the lister editor and scrolls it to the statement in the current
 * break message. init registers the action with Debug as an action listener and dispose removes
 * it, so actionPerformed calls reach it only between those two.
 */
package com.ca.intertest.ui.actions;

import com.ca.intertest.common.IActionListener;
import com.ca.intertest.common.Logger;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.DebugTalker;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.tools.BreakMessage;
import com.ca.intertest.ui.lister.ListerEditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

public class PositionatBreakpointAction extends AbstractDebuggingAction implements IActionListener {

	static final String cacopyright = "Copyright \ufffd 2017 Example Corp"; //$NON-NLS-1$
    
	public void run(IAction action) {

		if (session != null && session.isAtBreakpoint()) {

			DebugTalker talker = session.getTalker();
			
			debugFile file = talker.getDebugfile();
			BreakMessage breakmessage = talker.getBreakmessage();
			
			// If @BP then need to switch to correct source tab
			IWorkbenchWindow window = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow();

			IWorkbenchPage page = window.getActivePage();
			try {
				IEditorPart editor = page.openEditor(new FileEditorInput(
						(IFile) file.getResource()),
						"com.ca.intertest.ui.lister");
				// Debug is notified before the editor is positioned; an editor that is not a
				// lister gets neither step.
				if (editor instanceof ListerEditor) {
					Debug.getInstance().notifyBreakpointActionperformed();
					((ListerEditor) editor).positionDebugStatement(breakmessage.getStatement());
				}

			} catch (PartInitException e) {
				//editor could not be opened.
				Logger.loggit(e);
			}

		}

	}

	@Override
	public void init(IViewPart view) {
		super.init(view);
		Debug.getInstance().addItemToActionListenerList(this);
	}

	/** Told when the break position is shown again: redraws the selected tree item. */
	public void actionPerformed() {
		refocus();
	}

	@Override
	public void dispose() {

		// The listener is removed before the inherited dispose runs, so Debug stops calling this
		// action once it is being torn down.
		Debug.getInstance().removeItemActionFromListenerList(this);
		
		super.dispose();
	}

}
