package com.ca.intertest.wizards;

import com.ca.intertest.IntertestPlugin;
import com.ca.intertest.common.Messages;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Attach a batch debug session to a job that waits in the queue of a server.
 */
public class SelectJobWizard extends Wizard implements INewWizard
{
	static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";

	private static final String SETTINGS_SECTION = "SelectJobWizard"; //$NON-NLS-1$

	private SelectJobPage page;

	public SelectJobWizard()
	{
		IDialogSettings settings = IntertestPlugin.getDefault().getDialogSettings();
		IDialogSettings section = settings.getSection(SETTINGS_SECTION);
		// The section is created on first use, so the options of the page and the dialog bounds
		// survive between runs.
		if (section == null)
			section = settings.addNewSection(SETTINGS_SECTION);
		setDialogSettings(section);
		setWindowTitle(Messages.SelectJobPage_32);
	}

	/** Opened from File > New: the page finds the servers and sessions itself. */
	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
	}

	@Override
	public void addPages()
	{
		page = new SelectJobPage("SelectJobPage"); //$NON-NLS-1$
		addPage(page);
	}

	@Override
	public boolean performFinish()
	{
		// If the submit fails, this returns false and the wizard stays open.
		return page.submitJob();
	}
}
