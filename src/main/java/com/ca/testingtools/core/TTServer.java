package com.ca.testingtools.core;

import com.ca.intertest.tools.HexUtil;
import com.ca.testingtools.common.TTException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The record of a server: its address and the user and password to sign on with.
 * The password is held as given; getEPassword returns it encrypted for the current user.
 */
public class TTServer {

	private String name;
	private String hostname;
	private int port;
	private String protocol;
	/**
	 * User and password start empty rather than null, so getLogonUser and the logon dialog can
	 * read them before any setter runs.
	 */
	private String user = "";
	private String password = "";
	private boolean savepassword = false;
	private boolean userDialog = false;

	/**
	 * @param uuid	not used by this record (the callers pass null)
	 */
	public TTServer(String name, String hostname, String port, String uuid, String protocol) {
		this.name = name;
		this.hostname = hostname;
		// The port text must be a decimal integer; anything else makes the constructor throw
		// NumberFormatException.
		this.port = Integer.parseInt(port);
		this.protocol = protocol;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Package-private, like the port, protocol and password getters, so only classes of this
	 * package can read them.
	 */
	String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the password encrypted with HexUtil.encryptPassword for the current user
	 */
	public String getEPassword() {
		return HexUtil.encryptPassword(user, password);
	}

	public boolean isSavepassword() {
		return savepassword;
	}

	public void setSavepassword(boolean savepassword) {
		this.savepassword = savepassword;
	}

	/**
	 * @param userDialog	true once the user and password were accepted by the server
	 */
	public void setUserDialog(boolean userDialog) {
		this.userDialog = userDialog;
	}

	/**
	 * Returns the user once the credentials were accepted; otherwise asks for user and password
	 * on the UI thread (the caller's thread waits).
	 *
	 * @throws TTException if the logon dialog is cancelled
	 */
	public String getLogonUser() throws TTException {
		// Credentials are reused only after the server accepted them and a user is set; otherwise
		// the dialog opens on every call.
		if (userDialog && user.length() > 0) {
			return user;
		}
		// One-element array so the UI-thread lambda can hand back the result; syncExec returns
		// only after the dialog has closed.
		int[] result = new int[1];
		Display.getDefault().syncExec(() -> result[0] = new LogonDialog(null).open());
		// Cancelling or closing the window leaves user, password and savepassword unchanged.
		if (result[0] != Window.OK) {
			throw new TTException("Logon to " + name + " cancelled");
		}
		return user;
	}

	/**
	 * Inner class, so OK writes directly into the fields of this server.
	 */
	private class LogonDialog extends Dialog {
		private Text userText;
		private Text passwordText;
		private Button saveButton;

		LogonDialog(Shell parent) {
			super(parent);
		}

		@Override
		protected void configureShell(Shell shell) {
			super.configureShell(shell);
			shell.setText("Logon to " + name);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite composite = (Composite) super.createDialogArea(parent);
			composite.setLayout(new GridLayout(2, false));
			new Label(composite, SWT.NONE).setText("User:");
			userText = new Text(composite, SWT.BORDER);
			userText.setLayoutData(new GridData(200, SWT.DEFAULT));
			userText.setText(user);
			new Label(composite, SWT.NONE).setText("Password:");
			passwordText = new Text(composite, SWT.BORDER | SWT.PASSWORD);
			passwordText.setLayoutData(new GridData(200, SWT.DEFAULT));
			passwordText.setText(password);
			saveButton = new Button(composite, SWT.CHECK);
			saveButton.setText("Save password");
			saveButton.setSelection(savepassword);
			return composite;
		}

		@Override
		protected void okPressed() {
			// The user is trimmed; the password is kept exactly as typed, blanks included.
			user = userText.getText().trim();
			password = passwordText.getText();
			// userDialog is left as it is, so the dialog opens again on the next getLogonUser
			// until setUserDialog(true) is called.
			savepassword = saveButton.getSelection();
			super.okPressed();
		}
	}
}
