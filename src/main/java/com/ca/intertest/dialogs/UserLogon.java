package com.ca.intertest.dialogs;

import com.ca.intertest.common.Messages;
import com.ca.intertest.common.TextUtil;
import com.ca.intertest.common.verifytoUpperCase;
import com.ca.intertest.server.ServerElement;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks the user id, the password and whether to save the password for a server, and stores them
 * in the server when OK is pressed.
 */
public class UserLogon extends IntertestDialog {

	private final ServerElement server;
	private Text userText;
	private Text passwordText;
	private Button saveCheckbox;

	public UserLogon(Shell parentShell, ServerElement server) {
		super(parentShell);
		this.server = server;
		// Set in the constructor because IntertestDialog reads it when the dialog area is created.
		CONTEXT_ID = "serverWizardPageOld"; //$NON-NLS-1$
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(server.toString());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The cast relies on Dialog's default area using a GridLayout. Two columns give each row a
		// label and its field.
		Composite composite = (Composite) super.createDialogArea(parent);
		((GridLayout) composite.getLayout()).numColumns = 2;

		new Label(composite, SWT.NONE).setText(Messages.ServerWizardPage_UserID);
		userText = new Text(composite, SWT.BORDER);
		userText.addVerifyListener(new verifytoUpperCase());
		userText.setText(server.getUser());
		TextUtil.setWidth(userText, 8, 8);

		new Label(composite, SWT.NONE).setText(Messages.PasswordDialog_2);
		passwordText = new Text(composite, SWT.BORDER | SWT.PASSWORD);
		passwordText.setText(server.getPassword());
		TextUtil.setWidth(passwordText, 8);

		// The empty label fills the first column, so the checkbox lines up under the fields.
		new Label(composite, SWT.NONE);
		saveCheckbox = new Button(composite, SWT.CHECK);
		saveCheckbox.setText(Messages.PasswordDialog_12);
		saveCheckbox.setSelection(server.isSavepassword());
		return composite;
	}

	/**
	 * The user and the save flag are set before the password, which is stored encrypted with the
	 * user only while the flag is on.
	 */
	@Override
	protected void okPressed() {
		server.setUser(userText.getText());
		server.setSavepassword(saveCheckbox.getSelection());
		server.setPassword(passwordText.getText());
		// Closes the dialog only after the server holds the new values. Cancel leaves the server
		// unchanged.
		super.okPressed();
	}
}
