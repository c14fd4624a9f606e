/*
 * Builds the request that turns execution counting on (submessage 1) or off (submessage 2) for one
 * program or a whole session.
 */
package com.ca.intertest.debug;

import com.ca.intertest.common.Logger;
import com.ca.intertest.tools.ITException;

public class ExecutionCountsMessage extends
		com.ca.intertest.tools.ExecutionCountsMessage {
	
	static final String cacopyright = "Copyright \ufffd 2017 Example Corp";

	public ExecutionCountsMessage() {
		;
	}
	
	public ExecutionCountsMessage (IDebug resource) {
		this();
		boolean enable = false;
		debugSession session;
		debugFile file = null;
		
		// A debugFile supplies the program name and its session; any other resource is used as the
		// session itself.
		if (resource instanceof debugFile) {
			file = (debugFile)resource;						
			session = file.getSession();
			setProgram(file.getName());
		} else {
			session = (debugSession ) resource;
		}

		// CICS sessions also send the user and terminal ids and take the setting from the program;
		// other sessions use the session's setting.
		if (session.isCICS()) {
			setUserId(((debugCICSSession) session).getUserID());
			setTermId(((debugCICSSession) session).getTermID());					
			enable = file.isExecutionCount();
		} else {
			enable = session.isExecutionCount();
		}
		
		try {
			setSubmessageID(
					enable ? 1
							: 2);
		} catch (ITException e) {
			Logger.loggit(e);
		}
	}
}
