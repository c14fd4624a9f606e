/*
 * Asks for a trace file name, without extension, to save into a given project. As the user types,
 * the name plus ".trace" is looked up in the project, and a warning replaces the information
 * message when a member with that name already exists. On OK the typed text is kept as the file
 * name, and an existing file must be confirmed for overwrite before the dialog closes. getFileName
 * returns that text, or null if OK was never pressed.
 */
package com.ca.intertest.dialogs;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SaveTraceDialog extends TitleAreaDialog {

	public static final String message = 
			"Specify a name for the trace file without the extension."; //$NON-NLS-1$
	private Text txtFileName;

	private String fileName;
	private IProject project;

	public SaveTraceDialog(final Shell parentShell,
			IProject project) {
		super(parentShell);

		this.project = project;
	}

	@Override
	protected void configureShell(final Shell shell) {
		super.configureShell(shell);

		shell.setText("Save Trace"); //$NON-NLS-1$
	}

	public void create() {
		super.create();

		// Runs after super.create() because the title area must exist before setTitle and
		// setMessage can use it; project must not be null here.
		setTitle("Save project "+project.getName()); //$NON-NLS-1$
		setMessage(message, IMessageProvider.INFORMATION);
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		final Composite area = (Composite) super.createDialogArea(parent);
		final Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		final GridLayout layout = new GridLayout(2, false);
		container.setLayout(layout);

		final Label lblFileName = new Label(container, SWT.NONE);
		lblFileName.setText("Trace Name"); //$NON-NLS-1$

		final GridData dataFileName = new GridData();
		dataFileName.grabExcessHorizontalSpace = true;
		dataFileName.horizontalAlignment = GridData.FILL;

		txtFileName = new Text(container, SWT.BORDER);
		txtFileName.setLayoutData(dataFileName);
		txtFileName.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				validateTraceName();
			}

		});

		return area;
	}

	private void validateTraceName() {
		// Both messages are reset on every keystroke so that a warning left by an earlier name
		// disappears once the name no longer matches a member.
		setMessage(SaveTraceDialog.message, IMessageProvider.INFORMATION); 
		setErrorMessage(null);
		// For example, typing "run1" checks for a project member named "run1.trace", and empty
		// text checks for ".trace".
		String traceName = txtFileName.getText() + "." //$NON-NLS-1$
				+ "trace";  //$NON-NLS-1$
		if(project.findMember(traceName) != null){
			setMessage("The selected name already exists in "+project.getName(), IMessageProvider.WARNING);  //$NON-NLS-1$
		}
	}

	/**
	 * Returns whether this dialog should be resizable.
	 * 
	 * @return <code>true</code> if the dialog should be resizable,
	 *         <code>false</code> otherwise
	 */
	protected boolean isResizable() {
		return true;
	}

	private void saveInput() {
		fileName = txtFileName.getText();
	}

	@Override
	protected void okPressed() {
		// fileName is stored before the overwrite question, so declining it leaves fileName set
		// while the dialog stays open.
		saveInput();
		String traceName=txtFileName.getText() + "." + "trace" ; //$NON-NLS-1$ //$NON-NLS-2$
		boolean isOK = true;
		if(project.findMember(traceName) != null){
			isOK = MessageDialog.openConfirm(getShell(), "Trace file already exists!", "Selected trace file "+ traceName +" already exists. The contents will be overwritten.\n" +"Do you want to continue?");
		}
		// On a declined overwrite the dialog stays open so the user can enter another name.
		if(isOK)
			super.okPressed();
	}

	public String getFileName() {
		return fileName;
	}
}
