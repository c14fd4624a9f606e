package com.ca.testingtools.ui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A "please wait" dialog without buttons: open() returns at once, the caller closes it.
 */
public class StandbyDialog extends Dialog {

	private final String message;

	public StandbyDialog(Shell parent, String message) {
		super(parent);
		this.message = message;
		// Non-blocking, so open returns at once and the caller must close the dialog itself.
		setBlockOnOpen(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		new Label(composite, SWT.NONE).setText(message);
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	}

	/**
	 * Opens the dialog and paints it, so it shows while the UI thread then waits.
	 */
	@Override
	public int open() {
		int result = super.open();
		// Paints pending changes now, because the UI thread may not run its event loop while the
		// caller works.
		getShell().getDisplay().update();
		return result;
	}
}
