package com.ca.intertest.wizards;

import com.ca.intertest.debug.debugSession;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * Base page of the disconnect wizards: holds the session and the listener that refreshes the
 * wizard buttons when an option is chosen.
 */
public abstract class DebugDisconnectPage extends WizardPage {

	static final String cacopyright = "Copyright \ufffd 2017 CA"; //$NON-NLS-1$

	protected debugSession session;

	/*
	 * Created here, because the subclasses add it to their widgets in createControl.
	 */
	protected SelectionListener selectionlistener;

	public DebugDisconnectPage(String pageName, debugSession session) {
		super(pageName);
		this.session = session;
		setTitle(session.getName());

		selectionlistener = new SelectionListener() {

			// A default selection such as a double-click does not change the buttons.
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				getContainer().updateButtons();
			}

		};
	}

	/**
	 * Carry out the chosen option.
	 * 
	 * @return true when an option was carried out
	 */
	public abstract boolean doFinish();

}
