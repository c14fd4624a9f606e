package com.ca.intertest.wizards;

import com.ca.intertest.common.Messages;
import com.ca.intertest.debug.debugSession;

import org.eclipse.jface.wizard.Wizard;

/**
 * Base wizard that ends or suspends a debug session; the subclass supplies the page with the
 * choices of its session type.
 */
public abstract class DebugDisconnectWizard extends Wizard {

	static final String cacopyright = "Copyright \ufffd 2017 CA"; //$NON-NLS-1$

	protected debugSession session;
	private DebugDisconnectPage page;

	public DebugDisconnectWizard(debugSession session) {
		this.session = session;
		setWindowTitle(Messages.DebugDisconnectWizard_0);
	}

	protected abstract DebugDisconnectPage getDisconnectPage();

	@Override
	public void addPages() {
		// The subclass is asked for its page once, here. performFinish uses that same page.
		page = getDisconnectPage();
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		// A true result closes the dialog, and false keeps it open.
		return page.doFinish();
	}

}
