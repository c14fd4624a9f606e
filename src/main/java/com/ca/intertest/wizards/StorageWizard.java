package com.ca.intertest.wizards;

import com.ca.intertest.common.Messages;
import com.ca.intertest.ui.lister.ListerEditor;

import org.eclipse.jface.wizard.Wizard;

/**
 * CICS storage display at a breakpoint: the channels and containers of the task, then a dump of
 * the selected storage. Opened in a MemoryWizardDialog.
 */
public class StorageWizard extends Wizard implements IMemoryWizard
{
	static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";

	private ListerEditor editor;

	public StorageWizard()
	{
		setWindowTitle(Messages.StorageWizard_0);
	}

	/**
	 * The listing editor whose program and session the storage belongs to; must be called before
	 * the pages are added.
	 */
	public void init(ListerEditor editor)
	{
		this.editor = editor;
	}

	@Override
	public void addPages()
	{
		ChannelDisplayPage channelPage = new ChannelDisplayPage("ChannelDisplayPage"); //$NON-NLS-1$
		channelPage.setTitle(Messages.ChannelData_9);
		// The channel page is bound to the editor given to init, so init must run before addPages.
		channelPage.init(editor);
		addPage(channelPage);
		// The dump page is added after the channel page, so the channels show first.
		addPage(new CoreDumpPage(dumppageName));
	}

	/** The dialog's own buttons move between the pages. */
	@Override
	public boolean needsPreviousAndNextButtons()
	{
		return false;
	}

	/** A display only: nothing to save. */
	@Override
	public boolean performFinish()
	{
		return true;
	}
}
