package com.ca.intertest.wizards;

import com.ca.intertest.common.Messages;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog of the listing selection. Besides Finish (0, a listing was chosen) and Cancel (1, stop
 * monitoring the program), it returns NOSYMBOLIC when the user goes on without a listing.
 */
public class SymbolicWizardDialog extends IntertestWizardDialog
{
	static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";

	/** button ID and return code of "go on without a listing" */
	private static final int NOSYMBOLIC = 1024;

	public SymbolicWizardDialog(Shell parentShell, IWizard newWizard)
	{
		super(parentShell, newWizard);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		// Created before the standard buttons, so it comes first in the button bar.
		createButton(parent, NOSYMBOLIC, Messages.SymbolicWizardDialog_0, false);
		super.createButtonsForButtonBar(parent);
	}

	@Override
	protected void buttonPressed(int buttonId)
	{
		if (buttonId == NOSYMBOLIC)
		{
			// The return code is set before close, because the caller of open reads it once the
			// dialog has closed.
			setReturnCode(NOSYMBOLIC);
			close();
		}
		else
			super.buttonPressed(buttonId);
	}
}
