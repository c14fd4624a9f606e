package com.ca.intertest.ui.actions;

import com.ca.intertest.common.IT_TreeItem;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.IDebug;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.ui.views.debugtree.DebugTreeView;

import java.util.HashMap;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.part.PageBookView;

/**
 * 
 * Base class upon which all "Debug" menu and toolbar actions are created from
 * 
 */
public abstract class AbstractDebuggingAction implements IViewActionDelegate {
	static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";

	public AbstractDebuggingAction() {
	}

	/**
	 * The viewer on which the contributed action is invoked
	 */
	protected TreeViewer viewer;

	/**
	 * The current selection in the viewer. Store every time the selection
	 * changes
	 */
	protected IStructuredSelection selected;

	/**
	 * the selected debugging session
	 */
	protected debugSession session = null;
	/**
	 * the selected pagebook view
	 */
	protected PageBookView book = null;

	/**
	 * 
	 * Called by all actions to fullfill their specific needs
	 * 
	 * @param action
	 *            The specific action to perform
	 */
	public abstract void run(IAction action);

	/**
	 * Called to dispose of resources
	 */
	public void dispose() {
		// no resources to release
	}

	/**
	 * Refreshes the page so that the icon gets updated
	 * 
	 * 
	 */
	protected void refocus() {
		// update the tree
		// The viewer must be refreshed on the UI thread
		Display.getDefault().asyncExec(new Runnable() {
			// Runs later on the UI thread, so viewer and selected are read as they are at run
			// time, not when this was scheduled.
			public void run() {
				if (viewer != null) {
					// refresh it otherwise icon not updated
					if (selected != null) {
						// Refreshing the first element with label updates is what redraws its
						// icon.
						viewer.refresh(selected.getFirstElement(), true);
						// set the selected to restore disappearing cursor
						viewer.setSelection(selected);
					}
				}
			}

		});
	}

	/**
	 * Called when the selection changes. The action is enabled/disabled based
	 * on what is selected
	 * 
	 * @param action
	 *            to be enabled/disabled
	 * @param selection
	 *            from the viewer
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// The action is enabled only for a single selection that resolves to a session stopped at
		// a breakpoint. The session is cleared first so that a stale one is never kept.
		boolean enabled = false;
		session = null;
		if (selection instanceof IStructuredSelection) {
			selected = (IStructuredSelection) selection;
			if (selected.size() == 1) {
				Object obj = selected.getFirstElement();

				// the selection could be a classed object so get the Object
				// instead.
				if (obj instanceof IT_TreeItem) {
					// For a tree item, the object stored at its root decides the session. Without
					// a root, the item itself is tested.
					IT_TreeItem root = ((IT_TreeItem) obj).getRoot();
					if (root != null)
						obj = root.getObj();

				}
				// get the session for this debugfile
				if (obj instanceof debugFile)
					session = Debug.getInstance().getSession(
							((IDebug) obj).getResource().getProject());
				else if (obj instanceof HashMap<?,?>) {
					// A map selection supplies its session under the key "session". Any other
					// value leaves session null.
					HashMap<?,?> map = (HashMap<?,?>) obj;
					obj = map.get("session");
					if (obj instanceof debugSession)
						session = (debugSession) obj;
				} else if (obj instanceof debugSession)
					session = (debugSession) obj;
				else
					session = null;

				if (session != null)
					enabled = session.isAtBreakpoint();
			}
		}
		// enabled/disabled at breakpoints

		action.setEnabled(enabled);

	}

	/**
	 * Passed the view that will be affected by this action. Sets the viewer so
	 * the next action can be processed. The action categories this action
	 * should be added in the menu is included in the view extension
	 * definition(pluginxml)
	 * 
	 * @param view
	 *            that initiated the action
	 */
	public void init(IViewPart view) {
		// A DebugTreeView is tested before PageBookView. A PageBookView sets only book and leaves
		// viewer as it was. Any other view clears viewer.
		if (view instanceof DebugTreeView) {
			DebugTreeView debugtreeview = (DebugTreeView) view;
			viewer = debugtreeview.getTreeViewer();
		} else if (view instanceof PageBookView) {
			book = (PageBookView) view;
		} else
			viewer = null;

	}

}
