package com.ca.intertest.wizards;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The wizard dialog of the plug-in: a help button for the context help of the pages, and size and
 * position kept in the dialog settings of the wizard when it has any.
 */
public class IntertestWizardDialog extends WizardDialog
{
	static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";

	public IntertestWizardDialog(Shell parentShell, IWizard newWizard)
	{
		super(parentShell, newWizard);
		// This shows the help button, which opens the context help set on each page.
		setHelpAvailable(true);
	}

	/**
	 * The bounds are stored in the wizard's own settings section, so a wizard without settings
	 * opens at its computed size each time.
	 */
	@Override
	protected IDialogSettings getDialogBoundsSettings()
	{
		return getWizard().getDialogSettings();
	}
}
