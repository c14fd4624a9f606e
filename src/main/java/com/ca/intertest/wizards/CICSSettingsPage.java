/*
 * Builds the CICS settings page, which holds an application-ID field plus user and terminal-ID
 * fields, checks them and writes them back to the owning wizard. createControl lays out the
 * application-ID group, then calls createSettings, setOptions and endCreateControl. The user and
 * terminal fields exist only after setOptionalButtons has run, and saveSetupGroup reads them, so
 * that call must come first. Blank user or terminal values are shown and stored as ".ANY". Both
 * validatePage and validateSubmit reject an empty application ID before asking the superclass.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.common.Messages;
import com.ca.intertest.common.verifytoUpperCase;
import com.ca.intertest.debug.debugCICSSession;
import com.ca.intertest.debug.debugFile;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * For setting the CICS options
 */
public class CICSSettingsPage extends AbstractSettingsPage
{
	@SuppressWarnings("unused")
	static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";
	private Text CICSUser;
	private Text TermID;
	private Text CICSApplID;

	private final String CONTEXT_HELP_ID = "com.ca.intertest.cicsSettingsPage"; //$NON-NLS-1$

	/**
	 * @param pageName
	 */
	public CICSSettingsPage(String pageName)
	{
		super(pageName);
	}

	/**
	 * @param pageName
	 * @param title
	 * @param titleImage
	 */
	public CICSSettingsPage(String pageName, String title, ImageDescriptor titleImage)
	{
		super(pageName, title, titleImage);
	}

	@Override
	public void createControl(Composite parent)
	{
		Composite composite = startCreateControl(parent);

		Group applIDGroup = new Group(composite, SWT.NONE);
		applIDGroup.setLayout(new GridLayout());
		applIDGroup.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		applIDGroup.setText(Messages.CICSSettingsPage_1);

		debugCICSSession wizardCICSSession = (debugCICSSession) wizard.getSession();
		// The field is created READ_ONLY, but outside a debugging session it is re-enabled and
		// made editable below, so the ID can only be changed when no debug session is active.
		CICSApplID = new Text(applIDGroup, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		CICSApplID.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		CICSApplID.setText(wizardCICSSession.getApplID());

		if (wizardCICSSession.isDebugging())
			CICSApplID.setEnabled(false);
		else
		{
			CICSApplID.setEnabled(true);
			CICSApplID.setEditable(true);
		}

		// The shared modifylistener comes from the superclass; the second listener clears any
		// error left by validateSubmit as soon as the ID is edited.
		CICSApplID.addModifyListener(modifylistener);
		CICSApplID.addModifyListener(new ModifyListener()
		{

			public void modifyText(ModifyEvent e)
			{
				setErrorMessage(null);

			}

		});
		// createSettings is empty in this class, so the user and terminal fields come from
		// setOptionalButtons rather than from here.
		createSettings(composite);
		setOptions(composite);

		endCreateControl(composite);
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(parent, CONTEXT_HELP_ID);
	}

	/**
	 * Subclass saves setup info
	 */
	@Override
	public void saveSetupGroup()
	{
		// grab the applid
		wizard.setApplID(CICSApplID.getText());
		// A trimmed blank falls back to ".ANY", e.g. "   " trims to "" and is stored as ".ANY";
		// setOptionalButtons applies the same rule when it loads the values.
		String userid = CICSUser.getText().trim();
		if (userid.length() == 0)
			userid = ".ANY";
		wizard.put("userid", userid);
		String termid = TermID.getText().trim();
		if (termid.length() == 0)
			termid = ".ANY";
		wizard.put("termid", termid);
	}

	/**
	 * Check that an application ID is present and set the page message.
	 * 
	 * @see org.eclipse.jface.dialogs.DialogPage#setMessage(java.lang.String)
	 */
	@Override
	protected boolean validatePage()
	{
		// An empty ID returns before super.validatePage, so the base checks and the debugging
		// information message only run once an ID is present.
		if (CICSApplID.getText() == null || CICSApplID.getText().isEmpty())
		{
			setMessage(Messages.CICSSettingsPage_5, WARNING);
			return false;
		}
		boolean ok = super.validatePage();
		if (ok && session.isDebugging())
		{
			setMessage(Messages.CICSSettingsPage_6, INFORMATION);
		}
		return ok;
	}

	/**
	 * Basically we want some messages here.
	 * 
	 * @see com.ca.intertest.wizards.AbstractSettingsPage#validateSubmit()
	 */
	@Override
	protected boolean validateSubmit()
	{
		if (CICSApplID.getText() == null || CICSApplID.getText().isEmpty())
		{
			setErrorMessage(Messages.CICSSettingsPage_8);
			CICSApplID.setFocus();
			return false;
		}

		// Neither warning blocks submission, since the result still comes from
		// super.validateSubmit; the message chosen depends on whether any monitored file has both
		// statement trace and data monitor set.
		if (!session.isDataMonitorOK())
		{
			boolean found = false;
			for (debugFile file : session.getMonitored(true))
			{
				if (file.isStatementTrace() && file.isDataMonitor())
				{
					found = true;
					break;
				}
			}
			if (found)
			{
				setMessage(Messages.CICSSettingsPage_11, WARNING);
			}
			else
			{
				setMessage(Messages.CICSSettingsPage_users_warning, WARNING);
			}
		}
		return super.validateSubmit();
	}

	@Override
	protected void setOptionalButtons(Composite composite)
	{
		Label label;
		Composite settingsGroup = new Composite(composite, SWT.NONE);
		settingsGroup.setLayout(new GridLayout(2, false));

		label = new Label(settingsGroup, SWT.NULL);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.NONE, true, false));
		label.setText(Messages.CICSSettingsPage_12);

		CICSUser = new Text(settingsGroup, SWT.BORDER);

		GridData griddata = new GridData(SWT.LEFT, SWT.NONE, false, false);
		// Widths are in character units: 16 characters for the 8-character user ID and 7 for the
		// 4-character terminal ID.
		griddata.minimumWidth = convertWidthInCharsToPixels(16);
		griddata.widthHint = griddata.minimumWidth;
		CICSUser.setLayoutData(griddata);

		String userid = wizard.get("userid").trim();
		if (userid.length() == 0)
			userid = ".ANY";
		CICSUser.setText(userid);
		CICSUser.setTextLimit(8);
		CICSUser.addVerifyListener(new verifytoUpperCase());
		CICSUser.addModifyListener(modifylistener);
		// Both fields are disabled while debugging, in line with the application-ID field.
		CICSUser.setEnabled(!session.isDebugging());

		label = new Label(settingsGroup, SWT.NULL);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.NONE, true, false));
		label.setText(Messages.CICSSettingsPage_14);

		TermID = new Text(settingsGroup, SWT.BORDER);
		String termid = wizard.get("termid").trim();
		if (termid.length() == 0)
			termid = ".ANY";
		TermID.setText(termid);
		TermID.setTextLimit(4);

		griddata = new GridData(SWT.LEFT, SWT.NONE, false, false);
		griddata.minimumWidth = convertWidthInCharsToPixels(7);

		griddata.widthHint = griddata.minimumWidth;
		TermID.setLayoutData(griddata);
		TermID.addVerifyListener(new verifytoUpperCase());
		TermID.addModifyListener(modifylistener);
		TermID.setEnabled(!session.isDebugging());

	}

	@Override
	protected boolean isBatch()
	{
		return false;
	}

	@Override
	protected boolean isCICS()
	{
		return true;
	}

	@Override
	protected void createSettings(Composite composite)
	{
	}

	@Override
	public boolean isPageComplete()
	{
		// The page is complete only when validatePage passes and the inherited changed flag is
		// set, so a valid but untouched page stays incomplete.
		return validatePage() ? changed : false;
	}

	/**
	 * Return the application ID entered on this page.
	 *
	 * @return
	 */
	public String getApplID()
	{
		// CICSSettingsWizard reads this value for its server check and for its failure message.
		return CICSApplID.getText();
	}

}
