package com.ca.intertest.common;

import com.ca.intertest.debug.CVMI;
import com.ca.intertest.debug.CVMO;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.dialogs.PasswordDialog;
import com.ca.intertest.server.Connection;
import com.ca.intertest.tools.DataRequestMessage;
import com.ca.intertest.tools.MFAddress;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

/**
 * Changes host storage of a session stopped at a break. The host asks for the memory update
 * password, which is asked once per break (the session forgets it on every break and after a
 * rejected update).
 */
public class MemoryUpdate {

	/** the data request type of a storage update */
	private static final short STORAGE_UPDATE = 2;

	private final debugSession session;

	public MemoryUpdate(debugSession session) {
		this.session = session;
	}

	/**
	 * Sends a storage update request through the session's talker: data request type 2 with the
	 * data length in bytes and the core command "/address/old/new/password/" (values in hex).
	 * Nothing is sent when no password is given. A rejected update is shown.
	 */
	public void sendMemoryUpdateMessage(String newvalue, String oldvalue, MFAddress address) throws Exception {
		// The dialog appears only when the session has no password for this break.
		if (session.getMemoryUpdatePassword().length() == 0) {
			final Display display = Display.getDefault();
			// syncExec runs the dialog on the UI thread and waits until it closes, so the password
			// is set before the check below.
			display.syncExec(new Runnable() {
				@Override
				public void run() {
					PasswordDialog dialog = new PasswordDialog(display.getActiveShell());
					dialog.init(8, "", "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					if (dialog.open() == Window.OK)
						session.setMemoryUpdatePassword(dialog.getPassword());
				}
			});
			// A cancelled dialog or an empty password sends nothing.
			if (session.getMemoryUpdatePassword().length() == 0)
				return;
		}
		DataRequestMessage msg = new DataRequestMessage(STORAGE_UPDATE);
		// The values are hex with two digits per byte, so "00FF" is 2 bytes.
		msg.setDataLength(newvalue.length() / 2);
		msg.setCoreCmd("/" + address.getAddrString() + "/" + oldvalue + "/" + newvalue + "/" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ session.getMemoryUpdatePassword() + "/"); //$NON-NLS-1$
		CVMI cvmi = new CVMI();
		cvmi.addMessage(msg);
		CVMO cvmo = session.getTalker().process(cvmi);
		// An error level above 4 clears the password, so the next update asks again. The error is
		// still shown below.
		if (cvmo.getErrorLevel() > 4)
			session.setMemoryUpdatePassword(""); //$NON-NLS-1$
		Connection.displayError(cvmo, null);
	}
}
