package com.ca.intertest.ui.actions;

import com.ca.intertest.common.IT_TreeItem;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.IDebug;
import com.ca.intertest.debug.debugBatchSession;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.ui.views.debugtree.DebugTreeView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

/**
 * 
 * Used by all "Debug" perspective views to allow active batch debugging
 * sessions to be interrupted
 * 
 */
public class AttentionDebugAction implements IViewActionDelegate {
	static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";

	public AttentionDebugAction() {
	}

	private TreeViewer viewer;

	private IT_TreeItem root;

	private IStructuredSelection selected;

	/**
	 * the selected session
	 */
	private debugSession session = null;

	/**
	 * Interrupts the batch session having the focus
	 * 
	 * @param action
	 *            the invoked action
	 */
	public void run(IAction action) {

		// Only a batch session can be interrupted. The instanceof test also rejects null.
		if (session != null && session instanceof debugBatchSession) {

			debugBatchSession batch = (debugBatchSession) session;
			batch.interrupJob();
		}
		// update the tree

		if (viewer != null) {
			// refresh it otherwise icon not updated
			viewer.refresh(root, true);
			if (selected != null)
				// set the selected to restore disappearing cursor
				viewer.setSelection(selected);
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
		boolean enabled = false;
		session = null;
		if (selection instanceof IStructuredSelection) {
			selected = (IStructuredSelection) selection;
			if (selected.size() == 1) {
				Object obj = selected.getFirstElement();

				// the selection could be a classed object so get the Object
				// instead.
				if (obj instanceof IT_TreeItem) {
					// Kept so that run() can refresh the same root later.
					root = ((IT_TreeItem) obj).getRoot();
					if (root != null)
						obj = root.getObj();

				}
				// get the session for this debugfile
				if (obj instanceof debugFile)
					session = Debug.getInstance().getSession(
							((IDebug) obj).getResource().getProject());
				else if (obj instanceof debugSession)
					session = (debugSession) obj;

				// Enabled only for a batch session that is debugging, is not at a breakpoint, and
				// has a non-null SToken.
				if (session != null && session.isBatch()) {
					// only while debugging and not stopped at a breakpoint
					enabled = session.isDebugging();
					if (enabled)
						enabled = !session.isAtBreakpoint();
					if (enabled)
						enabled = (((debugBatchSession) session).getSToken() != null);
				}
			}
		}

		action.setEnabled(enabled);

	}

	/**
	 * Any view other than a DebugTreeView clears viewer, so run() skips the refresh.
	 */
	public void init(IViewPart view) {
		if (view instanceof DebugTreeView)
			viewer = ((DebugTreeView) view).getTreeViewer();
		else
			viewer = null;

	}

}
