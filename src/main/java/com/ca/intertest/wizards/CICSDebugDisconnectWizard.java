/*
 * Adapts the debug disconnect wizard to CICS sessions by handing the session to the base wizard
 * and overriding its page factory so the CICS disconnect page is used.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.debug.debugSession;

public class CICSDebugDisconnectWizard extends DebugDisconnectWizard {

	@SuppressWarnings("unused")
	static final String cacopyright = "Copyright \ufffd 2017 CA"; //$NON-NLS-1$

	public CICSDebugDisconnectWizard(debugSession session) {
		super(session);
	}

	@Override
	protected DebugDisconnectPage getDisconnectPage() {
		// Supplies the CICS specific disconnect page
		return new CICSDebugDisconnectPage("CICSDisconnect", session); //$NON-NLS-1$
	}

}
