package com.ca.intertest.wizards;

import com.ca.intertest.common.Messages;
import com.ca.intertest.debug.debugSession;

/**
 * Wizard to handle setting the library searches etc.
 */
public class BatchSettingsWizard extends AbstractSettingsWizard {

	static final String cacopyright = "Copyright \ufffd 2017 CA";

	/**
	 * Create this page so you can open it.
	 * 
	 * @param session - debugSession
	 * @param submit - boolean
	 */
	public BatchSettingsWizard(debugSession session, boolean submit) {
		super(session, submit);

	}

	/**
	 * Create the pages
	 */
	@Override
	public void addPages() {
		// The page title is the prefix message followed by the session name.
		String projName = Messages.BatchSettingsWizard_0 + session.getName();
		BatchSettingsPage page = new BatchSettingsPage("BATCH", projName, null); //$NON-NLS-1$
		addPage(page);

	}
}
