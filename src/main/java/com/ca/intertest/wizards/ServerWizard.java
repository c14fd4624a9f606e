package com.ca.intertest.wizards;

import com.ca.intertest.common.Messages;
import com.ca.intertest.server.ServerElement;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Define a new server, or edit an existing one.
 */
public class ServerWizard extends Wizard implements INewWizard
{
	static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";

	private final ServerElement server;
	private ServerWizardPage page;

	/** A new server, as File > New opens it. */
	public ServerWizard()
	{
		this(null);
	}

	/**
	 * @param server the server to edit, or null for a new one
	 */
	public ServerWizard(ServerElement server)
	{
		this.server = server;
		// A null server means a new one and gets the new-server title; an existing server gets the
		// settings title.
		setWindowTitle(server == null ? Messages.ServerWizardPage_8 : Messages.SERVER_SETTINGS_TITLE);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
	}

	@Override
	public void addPages()
	{
		page = new ServerWizardPage("ServerWizardPage", Messages.SERVER_SETTINGS_TITLE, null); //$NON-NLS-1$
		// The page receives the server, null for a new one, before it is added, so it can fill its
		// fields from it.
		page.SetServer(server);
		addPage(page);
	}

	@Override
	public boolean performFinish()
	{
		// Finish succeeds only if the page's update does; false keeps the wizard open.
		return page.performUpdate();
	}
}
