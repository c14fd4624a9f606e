/*
 * Asks once for confirmation, then walks the current selection and removes each element by its
 * kind, so a mixed selection is handled item by item. Server removals are persisted with one save
 * after the loop. Data-view objects are deleted through the content provider of the page book's
 * current page, and that viewer is then refreshed.
 */
package com.ca.intertest.handlers;

import com.ca.intertest.common.IT_TreeItem;
import com.ca.intertest.common.TreeObject;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.server.ServerElement;
import com.ca.intertest.server.ServerList;
import com.ca.intertest.ui.views.data.AbstractDataViewPage;
import com.ca.intertest.ui.views.data.AbstractDataViewPageBook;
import com.ca.intertest.ui.views.data.ViewData;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Edit > Delete in the debugger's views, enabled where IT_PropertyTester answers "candelete":
 * removes servers, debug sessions (with their projects), debug files and data-view roots.
 */
public class DeleteHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Cancelling leaves everything untouched; the question is asked even if nothing selected
		// can be deleted.
		if (!MessageDialog.openConfirm(HandlerUtil.getActiveShell(event), "Delete", "Delete the selected items?")) //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		IWorkbenchPart part = HandlerUtil.getActivePart(event);
		boolean servers = false;
		for (Object obj : HandlerUtil.getCurrentStructuredSelection(event).toList()) {
			if (obj instanceof ServerElement) {
				ServerList.getInstance().removeServerElement((ServerElement) obj);
				// Remembered so ServerList.save runs once after the loop, not once per server.
				servers = true;
			} else if (obj instanceof IT_TreeItem) {
				// Tree items wrap the real object; wrapped objects other than sessions and files
				// are skipped.
				Object item = ((IT_TreeItem) obj).getObj();
				if (item instanceof debugSession)
					Debug.getInstance().removeDebugSession((debugSession) item);
				else if (item instanceof debugFile)
					((debugFile) item).getSession().deleteDebugfile((debugFile) item);
			} else if (obj instanceof TreeObject && part instanceof AbstractDataViewPageBook) {
				// Taken only when the active part is a data-view page book, whose current page
				// must be an AbstractDataViewPage with a ViewData content provider for these casts
				// to hold.
				AbstractDataViewPage page = (AbstractDataViewPage) ((AbstractDataViewPageBook) part).getCurrentPage();
				((ViewData) page.getTreeViewer().getContentProvider()).deleteObject((TreeObject) obj);
				// Refreshed after each deletion so the tree drops the removed node.
				page.getTreeViewer().refresh();
			}
		}
		if (servers)
			ServerList.save();
		return null;
	}
}
