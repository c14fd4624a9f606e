/*
 * Turns the current view selection into a list of server elements and, when run, asks each of them
 * to reset its user. The selectionChanged method rebuilds the servers list from scratch on every
 * selection change, and the run method then works only from that stored list. Server elements that
 * are selected directly are added as they are. Tree items are resolved through the debug session
 * held by their root item. The action is enabled only when at least one server was found.
 */
package com.ca.intertest.ui.actions;

import com.ca.intertest.common.IT_TreeItem;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.server.ServerElement;

import java.util.ArrayList;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class ResetServerPasswordAction implements IViewActionDelegate {
	
	static final String cacopyright= "Copyright \ufffd 2017 Example Vendor";
	
	/**
	 * Rebuilt by selectionChanged and read by run; it holds whatever the last selection produced.
	 */
	private ArrayList<ServerElement> servers = new ArrayList<ServerElement>();
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IViewActionDelegate#init(org.eclipse.ui.IViewPart)
	 */
	public void init(IViewPart view) { }

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		// An empty list does nothing here, though selectionChanged disables the action in that
		// case.
		for (ServerElement item : servers) {
			item.resetUserDialog();
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection sel) {	
		// Clearing first keeps servers from an earlier selection from carrying over.
		servers.clear();
		
		// The cast assumes the view always delivers a structured selection.
		IStructuredSelection selection= (IStructuredSelection)sel;
		for (Object obj : selection.toArray()) {
			if (obj instanceof ServerElement) {
				servers.add((ServerElement)obj);
				continue;
			}
			/* 
			 * Treeitem may be directly associated with a debugSession object.
			 * Use its root IT_TreeItem, grab the associated debugSession object
			 * and get its ServerElement.
			 */
			else if (obj instanceof IT_TreeItem) {
				// Any item in a session's subtree leads back to the same root, so selecting
				// several children of one session resolves to one server.
				IT_TreeItem root= ((IT_TreeItem)obj).getRoot();
				Object ses= root.getObj();
				if (ses instanceof debugSession) {
					debugSession session= (debugSession)ses;
					ServerElement srvr= session.getServer();
					// The contains check keeps one entry per server when several selected items
					// share it.
					if (srvr != null && !servers.contains(srvr)) servers.add(srvr);
					srvr= session.getServer();
					if (srvr != null && !servers.contains(srvr)) servers.add(srvr);
				}
			}
		}
		
		// For example, a selection of two tree items under one session yields one server and
		// enables the action.
		action.setEnabled(servers.size() != 0);
	}

}
