/*
 * Asks each server in the shared ServerList to recheck its status when run; it keeps no state and
 * ignores selection changes.
 */
package com.ca.intertest.ui.actions;

import com.ca.intertest.server.ServerElement;
import com.ca.intertest.server.ServerList;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class RefreshServerAction implements IViewActionDelegate {

	static final String cacopyright = "Copyright \ufffd 2017 Example Corp"; //$NON-NLS-1$
	/**
	 * Action to force a status check of all servers.
	 */

	public RefreshServerAction() {
	}

	public void init(IViewPart view) {
	}

	public void run(IAction action) {
		
		// The list is read afresh on each run, so servers added after init are included.
		for ( ServerElement item : ServerList.getInstance().getServerElements()) {
			//Force refresh.
			item.checkStatus(0L);
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
	
}
