/*
 * Extends the web-service connection for a CICS debug session. Each raw reply that holds exactly
 * one synchronize message becomes a symbolic synchronization against the session and the current
 * debug file, and the result is sent on through process. processComposite records the monitor
 * names of the composite's CSects that have an empty comment. Later synchronizations check each
 * program against that list to choose the SynchSymbolic2 constructor, and resetMonitorNames drops
 * the list again.
 */
package com.ca.intertest.server;

import com.ca.intertest.common.Logger;
import com.ca.intertest.debug.CVMI;
import com.ca.intertest.debug.CVMO;
import com.ca.intertest.debug.StatusMessage;
import com.ca.intertest.debug.SynchSymbolic2;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.tools.CSect;
import com.ca.intertest.tools.DebugMessage;
import com.ca.intertest.tools.GetCompositeMessage;
import com.ca.intertest.tools.HexUtil;
import com.ca.intertest.tools.ITException;
import com.ca.intertest.tools.SynchronizeMessage;
import com.ca.intertest.tools.TerminateSessionMessage;

import java.util.ArrayList;

public class CICSConnection extends WSConnection {

	static final String cacopyright = "Copyright \ufffd 2017 Example Corp";

	private debugFile file;
	/**
	 * A null list means the three-argument SynchSymbolic2 form is used for every program. An empty
	 * list sends every program through the false-flag form.
	 */
	private ArrayList<String> monitorNames = null;

	public CICSConnection(ServerElement server, debugSession session) {
		super(server);
		this.session = session;

	}

	public debugFile getFile() {
		return file;
	}

	public void setFile(debugFile file) {
		this.file = file;
	}

	@Override
	protected CVMO processRaw(CVMI cvmi) {
		CVMO cvmo = super.processRaw(cvmi);
		if (cvmo.size() == 1) {
			try {
				DebugMessage msg = cvmo.getMessage(1);
				if (msg instanceof SynchronizeMessage) {
					SynchSymbolic2 synch;
					if ((monitorNames != null && monitorNames.contains(((SynchronizeMessage)msg).getProgram())) || monitorNames == null)
							synch = new SynchSymbolic2((SynchronizeMessage)msg,session,file);
					else synch = new SynchSymbolic2((SynchronizeMessage)msg,session,file, false);
					// The synchronized request is processed in turn, so the caller gets the reply
					// to that follow-up request instead of the synchronize reply.
					return process(synch.synchronizeFile());
				}
			} catch (ITException e) {
				Logger.loggit(e);
				// The failure is appended as a status message with code 0x3f and the error text,
				// so the caller still receives the original reply.
				cvmo.addMessage(new StatusMessage((short)0x3f, HexUtil.getErrorText(e)));
				return cvmo;
			} 
		}
		return cvmo;
	}

	public CVMO processComposite(CVMI cvmi) {
		if (monitorNames == null) monitorNames = new ArrayList<String>(((GetCompositeMessage)cvmi.getLastMessage()).getCSects().size());
		else {
			monitorNames.clear();
			monitorNames.ensureCapacity(((GetCompositeMessage)cvmi.getLastMessage()).getCSects().size());
		}
		for (CSect cs :((GetCompositeMessage)cvmi.getLastMessage()).getCSects()) {
			if (cs.getComment().length() == 0) monitorNames.add(cs.getMonitorName());
		}
		return process(cvmi);
	}

	public void resetMonitorNames() {
		monitorNames = null;
	}

	public void terminateCICSSession() {
		CVMI cvmi = new CVMI();
		TerminateSessionMessage terminateMessage = new TerminateSessionMessage();
		cvmi.addMessage(terminateMessage);
		process(cvmi);
	}

}
