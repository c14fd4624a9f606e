package com.ca.intertest.wizards;

import com.ca.intertest.common.Messages;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog of the storage display. The storage wizard has no Back and Next buttons; this dialog
 * gives it a "previous page" and a "dump" button instead.
 */
public class MemoryWizardDialog extends IntertestWizardDialog
{
	static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";

	public MemoryWizardDialog(Shell parentShell, IWizard newWizard)
	{
		super(parentShell, newWizard);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		// These buttons are created before the standard ones, so they come first in the button
		// bar.
		createButton(parent, ChannelDisplayPage.PrePageID, Messages.MemoryWizardDialog_0, false);
		createButton(parent, ChannelDisplayPage.DumpID, Messages.MemoryWizardDialog_1, false);
		super.createButtonsForButtonBar(parent);
	}

	/**
	 * Public, so the channel page can press the dump button on a double-click. The dump button
	 * shows the next page of the current one; for the channel page that is the dump page, set up
	 * with the selected row.
	 */
	@Override
	public void buttonPressed(int buttonId)
	{
		// The two extra buttons reuse the Back and Next behaviour, so the page order of the wizard
		// decides where they go.
		if (buttonId == ChannelDisplayPage.PrePageID)
			backPressed();
		else if (buttonId == ChannelDisplayPage.DumpID)
			nextPressed();
		else
			super.buttonPressed(buttonId);
	}

	@Override
	public void updateButtons()
	{
		// The extra buttons follow the same rules as Back and Next. They are enabled when the
		// current page has a previous page, or can flip to a next page.
		super.updateButtons();
		IWizardPage page = getCurrentPage();
		getButton(ChannelDisplayPage.PrePageID).setEnabled(page.getPreviousPage() != null);
		getButton(ChannelDisplayPage.DumpID).setEnabled(page.canFlipToNextPage());
	}
}
