/*
 * Specializes the disconnect wizard for batch sessions by handing it a BatchDebugDisconnectPage,
 * named BatchDisconnect, that is bound to the wizard's session.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.debug.debugSession;

public class BatchDebugDisconnectWizard extends DebugDisconnectWizard {

	static final String cacopyright = "Copyright \ufffd 2017 CA"; //$NON-NLS-1$

	public BatchDebugDisconnectWizard(debugSession session) {
		super(session);

	}

	@Override
	protected DebugDisconnectPage getDisconnectPage() {
		return new BatchDebugDisconnectPage("BatchDisconnect", session); //$NON-NLS-1$
	}

}
