/*
 * Makes a one-page wizard that creates a debug project. The type given to the constructor (BATCH
 * by default, CICS through the protected constructor) sets the window title and is passed to
 * ProjectCreationPage. Either init stores the workbench, and the second also prefills a server and
 * project name. addPages hands those values to the page, so init must come before addPages, and
 * Finish delegates to page.finish().
 */
package com.ca.intertest.wizards;

import com.ca.intertest.common.Messages;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * New debug project for batch programs.
 */
public class projectBatch extends Wizard implements INewWizard
{
	static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";

	private final int projtype;
	private IWorkbench workbench;
	private IStructuredSelection selection;
	/**
	 * Stays empty when the selection-based init was used, and is passed to the page as is.
	 */
	private String serverName = ""; //$NON-NLS-1$
	/**
	 * Null leaves the page's own initial project name untouched.
	 */
	private String projectName = null;
	private ProjectCreationPage page;

	public projectBatch()
	{
		this(ProjectCreationPage.BATCH);
	}

	protected projectBatch(int projtype)
	{
		this.projtype = projtype;
		// Any type other than CICS is titled BATCH.
		setWindowTitle(String.format(Messages.ProjectCreationPage_Title,
				projtype == ProjectCreationPage.CICS ? "CICS" : "BATCH")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
		this.workbench = workbench;
		this.selection = selection;
	}

	/**
	 * Open with a server and a project name already filled in.
	 */
	public void init(IWorkbench workbench, String serverName, String projectName)
	{
		this.workbench = workbench;
		this.serverName = serverName;
		this.projectName = projectName;
	}

	@Override
	public void addPages()
	{
		page = new ProjectCreationPage(workbench, selection, projtype);
		page.setDefaultFileServer(serverName);
		if (projectName != null)
			page.setInitialProjectName(projectName);
		addPage(page);
	}

	@Override
	public boolean performFinish()
	{
		return page.finish();
	}
}
