package com.ca.intertest.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Base of the plug-in's dialogs: hooks the help context "com.ca.intertest." + CONTEXT_ID to the
 * dialog when its area is created. Subclasses set CONTEXT_ID before that; without one the dialog
 * has no help context.
 */
public abstract class IntertestDialog extends Dialog {

	/** the local id of the dialog's help context, or null */
	protected String CONTEXT_ID = null;

	protected IntertestDialog(Shell parentShell) {
		super(parentShell);
	}

	protected IntertestDialog(IShellProvider parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Control area = super.createDialogArea(parent);
		// CONTEXT_ID is read only here, when the area is created. A subclass must set it in its
		// constructor; setting it later has no effect.
		if (CONTEXT_ID != null)
			PlatformUI.getWorkbench().getHelpSystem().setHelp(getShell(), "com.ca.intertest." + CONTEXT_ID); //$NON-NLS-1$
		return area;
	}
}
