/*
 * Builds a back-trace or data-monitor message for a debug file or a session. A file supplies its
 * program name and session, and CICS sessions add the space-filled user and terminal IDs. The
 * action then picks the submessage ID from the item's current flag.
 */
package com.ca.intertest.debug;

import com.ca.intertest.common.Logger;
import com.ca.intertest.tools.HexUtil;
import com.ca.intertest.tools.ITException;

public class SetBacktraceMessage extends com.ca.intertest.tools.SetBacktraceMessage
{
	static final String	cacopyright = "Copyright \ufffd 2017 Example Corp";

	public SetBacktraceMessage(IDebug resource, String action) {
		super();

		debugSession session;
		
		debugFile	file	= null;

		if (resource instanceof debugFile) {
			file		= (debugFile)resource;
			session	= file.getSession();
			setProgram(file.getName());
		} else {
			session	= (debugSession)resource;
		}
		
		if (session.isCICS()) {
			setUserID(HexUtil.spaceFill(((debugCICSSession)session).getUserID(), 8));
			setTermID(HexUtil.spaceFill(((debugCICSSession)session).getTermID(), 4));
		}
		
		
		try {
			// Any other action leaves the submessage ID unset.
			if (action.equals("back_trace")) {
				setSubmessageID(resource.isStatementTrace() ? 4 : 8);
			} else if (action.equals("data_monitor")) {
				setSubmessageID(resource.isDataMonitor() ? 1 : 2);
			}
		} catch (ITException e) {
			Logger.loggit(e);
		}

	}
}
