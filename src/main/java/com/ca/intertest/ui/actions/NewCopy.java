/*
 * Sends a new-copy request for one program to the CICS server of a debug session and reports
 * problems in warning dialogs. run connects and, on success, sends one request bundle holding a
 * signon, a session init and the new-copy message, in that order. It then ends the CICS session,
 * while processCVMO checks the reply messages.
 */
package com.ca.intertest.ui.actions;

import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.debug.CVMI;
import com.ca.intertest.debug.CVMO;
import com.ca.intertest.debug.InitMessage;
import com.ca.intertest.debug.SignonMessage;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.server.CICSConnection;
import com.ca.intertest.server.Connection;
import com.ca.intertest.server.ServerElement;
import com.ca.intertest.tools.DebugMessage;
import com.ca.intertest.tools.HexUtil;
import com.ca.intertest.tools.NewcopyRequestMessage;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class NewCopy {

	String program="";
    private final debugSession session;
    private final Shell shell;
    private CICSConnection connection;
	
	public NewCopy(Shell shell, debugSession session,String program) {

        this.program = program;
        this.session = session;
        this.shell = shell;
		// The session's connection must be a CICSConnection, or this cast fails when the object is
		// built.
		connection = (CICSConnection) session.getConnection();
	
	}
	
	public void run() {
		
		ServerElement server = session.getServer();
		CVMO cvmo = null;

		try {
			
			connection.connect(false);
		
			// A non-zero error level means the connect failed; the warning then shows that level
			// and the connection's message, and nothing is sent.
			if (connection.getErrorLevel() == 0) {

				CVMI cvmi = new CVMI();
				
				NewcopyRequestMessage msg = new NewcopyRequestMessage();
				msg.setProgram(program);
				cvmi.addMessage(new SignonMessage(server));
				cvmi.addMessage(new InitMessage(session));
				cvmi.addMessage(msg);
	
				cvmo = connection.process(cvmi);
				if (cvmo.getErrorLevel()==0) {
					processCVMO(cvmo);
				} else {
					Connection.displayError(cvmo, Messages.NewCopy_1);
				}
	
			} else {
				String text =  String.format(Messages.NewCopy_2,connection.getErrorLevel(),connection.getErrorMessage());
				MessageDialog.openWarning(shell,Messages.NewCopy_3,text);
			}
	
			//close connection.
			connection.terminateCICSSession();
		} catch (Exception e) {
			// Only the connect throws here, before a CICS session was opened; the user is told why.
			Logger.loggit(e);
			MessageDialog.openWarning(shell, Messages.NewCopy_3, HexUtil.getErrorText(e));
		}
	}
	
	protected void processCVMO(CVMO cvmo) {

		// Each reply message other than ID 18 raises its own warning, so a reply with several
		// unexpected messages shows several dialogs.
		for (DebugMessage message : cvmo.getMessages()) {

			switch (message.getMessageID()) {
			case 18: // newcopy completed
				break;
			default:
				String text = String.format(Messages.NewCopy_4); 
				MessageDialog.openWarning(shell,Messages.NewCopy_3,text);
			}
		}

	}

}
