package com.ca.intertest.wizards;

import com.ca.intertest.common.Messages;
import com.ca.intertest.common.verifyDSN;
import com.ca.intertest.common.verifytoUpperCase;
import com.ca.intertest.debug.debugBatchSession;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * For setting the batch options: the JCL data set of the job, the Endevor listing library, force
 * ASM and the notice at the end of the job.
 */
public class BatchSettingsPage extends AbstractSettingsPage
{
	@SuppressWarnings("unused")
	static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";
	Text convertDSN;
	Combo protsymEndevor;
	Button forceASM;
	Button notifyEOJ;

	private final String CONTEXT_HELP_ID = "com.ca.intertest.batchSettingsPage"; //$NON-NLS-1$

	/**
	 * @param pageName
	 * @param title
	 * @param titleImage
	 */
	public BatchSettingsPage(String pageName, String title, ImageDescriptor titleImage)
	{
		super(pageName, title, titleImage);
	}

	@Override
	public void createControl(Composite parent)
	{
		Composite composite = startCreateControl(parent);

		// Settings are created before the options, so the JCL group sits above them.
		createSettings(composite);
		setOptions(composite);

		endCreateControl(composite);
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(parent, CONTEXT_HELP_ID);
	}

	/**
	 * The JCL data set and the Endevor listing library, one of the session's listing libraries.
	 */
	@Override
	protected void createSettings(Composite composite)
	{
		Group jclGroup = new Group(composite, SWT.NONE);
		jclGroup.setLayout(new GridLayout(2, false));
		jclGroup.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		jclGroup.setText(Messages.BatchSettingsPage_0);

		Label label = new Label(jclGroup, SWT.NULL);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.NONE, false, false));
		label.setText(Messages.BatchSettingsPage_1);

		convertDSN = new Text(jclGroup, SWT.BORDER | SWT.SINGLE);
		convertDSN.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		convertDSN.setText(wizard.get("settingsConvertDSN")); //$NON-NLS-1$
		// A data set name with its member is at most 44 + 10 characters.
		convertDSN.setTextLimit(54);
		convertDSN.addVerifyListener(new verifytoUpperCase());
		convertDSN.addModifyListener(modifylistener);
		// Neither data set can be changed while the session is debugging.
		convertDSN.setEnabled(!session.isDebugging());

		label = new Label(jclGroup, SWT.NULL);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.NONE, false, false));
		label.setText(Messages.BatchSettingsPage_2);

		// Offers the session's listing libraries; an empty entry means no Endevor library.
		protsymEndevor = new Combo(jclGroup, SWT.BORDER | SWT.DROP_DOWN);
		protsymEndevor.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		// This page needs a debugBatchSession; any other session type fails this cast.
		for (String dsn : ((debugBatchSession) session).getProtsymlist())
			protsymEndevor.add(dsn);
		protsymEndevor.setText(wizard.get("protsymEndevor")); //$NON-NLS-1$
		// No member here, so the plain 44-character data set limit applies.
		protsymEndevor.setTextLimit(44);
		protsymEndevor.addVerifyListener(new verifyDSN());
		protsymEndevor.addModifyListener(modifylistener);
		protsymEndevor.setEnabled(!session.isDebugging());
	}

	@Override
	protected void setOptionalButtons(Composite optionsGroup)
	{
		forceASM = new Button(optionsGroup, SWT.CHECK);
		forceASM.setLayoutData(new GridData(256, SWT.NONE, true, false));
		forceASM.setText(Messages.BatchSettingsPage_3);
		// Anything but "true" (any case), including an empty value, leaves the box unchecked.
		forceASM.setSelection(Boolean.parseBoolean(wizard.get("settingsForceASM"))); //$NON-NLS-1$
		forceASM.addSelectionListener(selectionlistener);

		notifyEOJ = new Button(optionsGroup, SWT.CHECK);
		notifyEOJ.setLayoutData(new GridData(256, SWT.NONE, true, false));
		notifyEOJ.setText(Messages.BatchSettingsPage_4);
		// An empty or missing value means notify, as the end of job handling reads it.
		String notify = wizard.get("settingsNotifyEOJ"); //$NON-NLS-1$
		// A non-empty value other than "true", e.g. "false", unchecks the box.
		notifyEOJ.setSelection(notify.length() == 0 || Boolean.parseBoolean(notify));
		notifyEOJ.addSelectionListener(selectionlistener);
	}

	/**
	 * Subclass saves setup info
	 */
	@Override
	public void saveSetupGroup()
	{
		// Values are trimmed before they are saved, and validation trims the same way.
		wizard.put("settingsConvertDSN", convertDSN.getText().trim()); //$NON-NLS-1$
		wizard.put("protsymEndevor", protsymEndevor.getText().trim()); //$NON-NLS-1$
		// Stored as "true" or "false" and read back with parseBoolean.
		wizard.put("settingsForceASM", Boolean.toString(forceASM.getSelection())); //$NON-NLS-1$
		wizard.put("settingsNotifyEOJ", Boolean.toString(notifyEOJ.getSelection())); //$NON-NLS-1$
	}

	/**
	 * A job cannot be submitted without its JCL data set, so an empty one is a warning here.
	 */
	@Override
	protected boolean validatePage()
	{
		if (convertDSN.getText().trim().isEmpty())
		{
			// Returning false keeps the page incomplete, but only as a warning; validateSubmit
			// turns the same case into an error.
			setMessage(Messages.BatchSettingsPage_5, WARNING);
			return false;
		}
		return super.validatePage();
	}

	/**
	 * On submit the missing JCL data set is an error, and focus moves to the field.
	 */
	@Override
	protected boolean validateSubmit()
	{
		if (convertDSN.getText().trim().isEmpty())
		{
			setErrorMessage(Messages.BatchSettingsPage_5);
			convertDSN.setFocus();
			return false;
		}
		return super.validateSubmit();
	}

	@Override
	protected boolean isBatch()
	{
		return true;
	}

	@Override
	protected boolean isCICS()
	{
		return false;
	}

	@Override
	public boolean isPageComplete()
	{
		// Complete only if valid and changed, as on the CICS page.
		return validatePage() ? changed : false;
	}

}
