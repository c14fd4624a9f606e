/*
 * Holds the state that the connection subclasses share: the server, the login and connect flags,
 * the credentials, the error level and message, and the debug session. Subclasses supply connect.
 * login reads the credentials from the server, checks them through ValidateCredentials on the
 * TTServer of the same name, and throws ITSecurityException when they fail. The static helpers
 * turn a reply's status messages into log entries and show a reply's error count in a modal dialog
 * on the display thread. disconnect only clears the two flags.
 */
package com.ca.intertest.server;

import com.ca.intertest.IntertestPlugin;
import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.debug.CVMI;
import com.ca.intertest.debug.CVMO;
import com.ca.intertest.debug.SignonMessage;
import com.ca.intertest.debug.StatusMessage;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.dialogs.IT_ErrorDialog;
import com.ca.intertest.tools.DebugMessage;
import com.ca.intertest.tools.FileType;
import com.ca.intertest.tools.HexUtil;
import com.ca.intertest.tools.IStatusMessage;
import com.ca.intertest.tools.ITException;
import com.ca.intertest.tools.ITSecurityException;
import com.ca.testingtools.core.TTServer;
import com.ca.testingtools.core.ValidateCredentials;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public abstract class Connection {

	/**
	 * With a single pass the loop runs once, so its displayError call never runs, because that
	 * call requires loop != LOOP_COUNT.
	 */
	private static final int LOOP_COUNT = 1;
	protected java.util.logging.Logger log = java.util.logging.Logger.getLogger(this.getClass().getName());
	static protected Logger staticlog = Logger.getLogger(Connection.class.getName());
	static final String cacopyright = "Copyright ? 2017 Example Corp";//$NON-NLS-1$
	protected boolean loggedin = false;
	protected boolean connected =  false;

	protected String userid;
	protected String password;

	public ServerElement server = null;

	protected int errorLevel;
	protected int errorCount;
	protected String errorMessage = null;
	protected debugSession session;

	// constructor is protected (for objects that extend connection):
	protected Connection(ServerElement server) {
		Assert.isNotNull(server, Messages.Connection_2);
		this.server = server; 

	}

	abstract boolean connect(boolean logon) throws ITException, Exception;

	public boolean isConnected() {
		return connected;
	}

	//reset the data member
	protected void initStatus() {
		errorLevel=0; 
		errorMessage = Messages.Connection_6;
	}


	// prompt for password and validate with credentials utility
	protected int login() throws ITSecurityException {

		// An existing login returns 0 at once, without checking the credentials again.
		if (loggedin) return 0;
		for (int loop = 1; loop <= LOOP_COUNT; loop++) {
			CVMO cvmo=new CVMO();
			CVMI cvmi=new CVMI();
			// logon
			try {
				userid = server.getLogonUser();
				password = server.getPassword();
			} catch (ITException e) {
				// Credentials that cannot be read return 4 without throwing and leave errorLevel
				// unchanged.
				return 4;
			}
			cvmi.addMessage(new SignonMessage(userid, password));
			TTServer apacheServer = ServerList.getInstance().getInterTestServerByName(server.name);
			apacheServer.setPassword(password);
			ValidateCredentials validate = new ValidateCredentials(apacheServer);
			// The validation result becomes errorLevel. Zero marks the login as done; any other
			// value resets the server's user dialog.
			errorLevel = validate.run(true);
			if (errorLevel == 0) {
				loggedin = true;
				loop=LOOP_COUNT; //get out of loop
				apacheServer.setUser(userid);
				apacheServer.setUserDialog(true);
			} else {
				server.resetUserDialog();
				errorMessage = Messages.Connection_7;
				if (loop != LOOP_COUNT) 
					displayError(cvmo,Messages.Connection_7);
			}	
		}
		// Any non-zero level after the loop throws with errorMessage, so apart from the early 4
		// the callers see either 0 or an exception.
		if (errorLevel != 0) {
			throw new ITSecurityException(errorMessage);
		}
		return errorLevel;
	}

	public static void processStatusMessages(CVMI cvmi, CVMO cvmo) {

		for (DebugMessage message : cvmo.getMessages()) { 
			// Only messages with ID 18 are cast to IStatusMessage. A positive code is matched back
			// to its request through the request sequence number.
			if (message.getMessageID() == 18) {
				IStatusMessage status = (IStatusMessage)message;
				short statuscode = status.getStatus();
				if (statuscode > 0) {
					DebugMessage cvmimessage = (cvmi == null)? null : cvmi.getMessage(status.getRequestseqno());
					if (cvmimessage != null) {
						// The action text is the request's simple class name with the
						// Connection_14 text removed.
						String action = cvmimessage.getClass().getSimpleName().replace(Messages.Connection_14, ""); 
						FileType filetype = cvmimessage.getFiletype();
						String name;
						// Terminal and transaction ids use the short program name, and every other
						// file type uses the full program name.
						switch (filetype) {
						case TERMID:
						case TRANID:
							name = cvmimessage.getShortProgram();
							break;
						default:
							name = cvmimessage.getProgram();
							break;
						}
						String format;
						// A name that is present selects Connection_17. A null or empty name
						// selects Connection_16, and both formats are given the same five
						// arguments.
						if ((name != null) && (name.length() != 0))
							format = Messages.Connection_17;
						else format = Messages.Connection_16;
						String text = String.format(format, action, filetype.toString(),name, statuscode, status.getMessage(0));
						com.ca.intertest.common.Logger.loggit(statuscode,text);
					}
				}
				// Every ID-18 message is passed to logStatus whatever its code, after any detailed
				// entry above.
				StatusMessage.logStatus(status, null, new ITException());
			}
		}
	}

	protected void showSecurityFailure(final ITSecurityException e) {
		final Display display = Display.getDefault();
		if (display != null) {
			IntertestPlugin.startErrorLog();	
			// syncExec runs the dialog on the UI thread and makes the caller wait until it
			// returns.
			display.syncExec(new Runnable() {
				public void run() {
					IT_ErrorDialog.openError(display.getActiveShell(), Messages.Connection_18, HexUtil.getErrorText(e), e);
				}
			});
		}
	}

	public static void displayError(CVMO cvmo, String title) {
		if (cvmo.getErrorCount() > 0) {//display error condition
			final String titletext = (title == null)? Messages.Connection_19 : title;
			final int count = cvmo.getErrorCount();
			final int error = cvmo.getErrorLevel();
			Display display = Display.getDefault();
			if (display != null) {
				IntertestPlugin.startErrorLog();		
				final String text = cvmo.getErrorMessage();
				display.syncExec(new Runnable() {
					public void run() {
						// A level above 4 uses the error word and an error dialog, and any other
						// level uses the warning word and a warning dialog. For example, level 8
						// shows an error and level 4 a warning.
						String word = error > 4 ? Messages.Connection_20 : Messages.Connection_21;
						String format;
						// One error uses the Connection_22 format and several use Connection_24.
						// Either one receives the count, the message text and the word, in that
						// order.
						if (count == 1) {
							format = Messages.Connection_22 + com.ca.intertest.common.IConstants.LINEFEED + Messages.Connection_23;
						} else {
							format = Messages.Connection_24;
							format = format + com.ca.intertest.common.IConstants.LINEFEED + Messages.Connection_25;
						}
						if (error > 4)
							MessageDialog.openError(null, titletext, String.format(format, count, text, word));
						else MessageDialog.openWarning(null, titletext, String.format(format, count, text, word));
					}
				});
			}
		}

	}

	public int getErrorLevel() {
		return errorLevel;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public String getErrorText() {
		return Messages.Connection_27  + Integer.toString(errorLevel) + " " + errorMessage;
	}
	public synchronized ServerElement getServer() {
		return server;
	}
	/**
	 * @param pErrorLevel The pErrorLevel to set.
	 */
	protected final void setErrorLevel(int pErrorLevel) {
		errorLevel = pErrorLevel;
	}
	/**
	 * @param pErrorMessage The pErrorMessage to set.
	 */
	protected final void setErrorMessage(String pErrorMessage) {
		errorMessage = pErrorMessage;
	}

	public int getErrorCount() {
		return errorCount;
	}
	protected void setErrorCount(int pErrorCount) {
		errorCount = pErrorCount;
	}

	public boolean isLoggedIn() {
		return loggedin;
	}

	/**
	 * errorLevel is kept, so the caller gets the result of the last operation.
	 */
	public int disconnect() {
		connected=false;
		loggedin=false;
		return errorLevel;
	}

}
