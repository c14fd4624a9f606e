/*
 * Toggles the monitor flag of each debugFile wrapped in the selected tree items. selectionChanged
 * decides enablement and the icon from the first debugFile it finds, and stores the selection only
 * when enabled, so run does nothing while the action is disabled.
 */
package com.ca.intertest.ui.actions;

import com.ca.intertest.IntertestPlugin;
import com.ca.intertest.common.IT_TreeItem;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugSession;

import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class MonitorAction implements IViewActionDelegate {

	static final String cacopyright = "Copyright \ufffd 2017 Example Corp"; //$NON-NLS-1$
	/**
	 * Toggles monitoring of the selected programs.
	 */

	@SuppressWarnings("rawtypes")
	private IStructuredSelection selection;

	public void init(IViewPart view) {

	}

	public void run(IAction action) {

		if (selection == null)
			return;

		@SuppressWarnings("unchecked")
		List<Object> myselection = selection.toList();
		for (Object obj : myselection) {
			if (obj instanceof IT_TreeItem) {
				Object item = ((IT_TreeItem) obj).getObj();
				if (item instanceof debugFile) {
					debugFile debugfile = (debugFile) item;
					// Each file flips on its own, so in a mixed selection every item's flag is
					// reversed rather than all being set the same way.
					debugfile.setMonitor(!debugfile.isMonitor());
				}
			}
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
		boolean enabled = false;

		IStructuredSelection sel = (IStructuredSelection) selection;

		@SuppressWarnings("unchecked")
		List<Object> myselection = sel.toList();
		for (Object obj : myselection) {
			if (!(obj instanceof IT_TreeItem))
				continue;
			obj = ((IT_TreeItem) obj).getObj();
			if (!(obj instanceof debugFile))
				continue;
			debugFile file = (debugFile) obj;
			// A sub-module program leaves the action disabled. A main program is also disabled
			// when its session is a batch session being debugged and the program is already
			// monitored. Otherwise the PROGID case falls through to default and enables the
			// action, as any other file type does.
			switch (file.getFiletype()) {
			case PROGID:
				if (file.isSubModule()) {
					enabled = false;
					break;
				} else {
					debugSession session = file.getSession();
					
					if ( session.isBatch()&& session.isDebugging() && file.isMonitor()) {
						enabled = false;
						break;
					}
				}
			default:
				enabled = true;
			}

			// The icon shows what a click will do: an already monitored file gets the off icon.
			if (file.isMonitor()) {
				action.setImageDescriptor(IntertestPlugin.getDefault().getImageRegistry()
						.getDescriptor("MONITOR_OFF_ICON")); //$NON-NLS-1$
			} else {
				action.setImageDescriptor(
						IntertestPlugin.getDefault().getImageRegistry().getDescriptor("MONITOR_ON_ICON")); //$NON-NLS-1$
			}
			break; // should only be one item actually, if multiple then first takes precedence.
		}
		this.selection = enabled ? sel : null;
		action.setEnabled(enabled);
	}

}
