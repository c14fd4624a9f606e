package com.ca.intertest.wizards;

import com.ca.intertest.IntertestPlugin;
import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.tools.ITException;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Import compile listings from a listing library into a debug project. The options of the page
 * (override, server, protsym, monitor) are kept in a dialog settings section of the plug-in.
 */
public class ImportListingWizard extends Wizard implements IImportWizard
{
	static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";

	private static final String SETTINGS_SECTION = "ImportListingWizard"; //$NON-NLS-1$

	private IStructuredSelection selection;
	private ImportListingPage page;

	public ImportListingWizard()
	{
		IDialogSettings settings = IntertestPlugin.getDefault().getDialogSettings();
		IDialogSettings section = settings.getSection(SETTINGS_SECTION);
		// The section is created on first use. Later runs find it and get back the options and the
		// dialog bounds stored there.
		if (section == null)
			section = settings.addNewSection(SETTINGS_SECTION);
		setDialogSettings(section);
		setWindowTitle(Messages.ImportListingPage_6);
		// This lets the page run its work with progress shown in the dialog.
		setNeedsProgressMonitor(true);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
		this.selection = selection;
	}

	@Override
	public void addPages()
	{
		try
		{
			page = new ImportListingPage("ImportListingPage", selection); //$NON-NLS-1$
			addPage(page);
		}
		catch (ITException e)
		{
			Logger.loggit(e);
		}
	}

	@Override
	public boolean performFinish()
	{
		// The page's result decides whether the dialog closes.
		return page.finish();
	}

	@Override
	public boolean performCancel()
	{
		// The page can keep the dialog open by returning false.
		return page.cancel();
	}
}
