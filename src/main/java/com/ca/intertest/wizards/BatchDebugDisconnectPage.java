package com.ca.intertest.wizards;

import com.ca.intertest.common.Messages;
import com.ca.intertest.debug.debugSession;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.PlatformUI;

public class BatchDebugDisconnectPage extends DebugDisconnectPage {

	static final String cacopyright = "Copyright \ufffd 2017 CA"; //$NON-NLS-1$

	Button suspend;
	Button abend;

	// this is the contextHelpId for the wizard page, used to display the help when F1 is pressed.
	private final String CONTEXT_HELP_ID = "com.ca.intertest.batchDebgDisconnectPage"; //$NON-NLS-1$

	/**
	 * Constructor for application page
	 * 
	 * @param pageName - String
	 * @param session - debugSession
	 */
	public BatchDebugDisconnectPage(String pageName, debugSession session) {
		super(pageName, session);
	}

	/**
	 * Suspend or end the session, depending on the selection.
	 */
	@Override
	public boolean doFinish() {

		// Any pending initialization job is cancelled before the session is suspended or ended, so
		// the two cannot run together.
		Job initJob = session.getInitializationJob();
		if (initJob != null) {
			initJob.cancel();
		}
		// Suspend takes precedence. When neither choice is selected, false is returned and the
		// wizard stays open.
		if (suspend.getSelection()) {
			session.suspendSession();
			return true;
		}

		// Ending the session is honoured only while its radio button is enabled.
		if (abend.isEnabled()) {
			if (abend.getSelection()) {
				session.endSession();
				return true;
			}
		}

		return false;
	}

	/**
	 * Determine when the page if valid
	 */
	@Override
	public boolean isPageComplete() {

		setErrorMessage(null);
		// With no radio chosen, an error is shown and the decision passes to the base page state.
		if (suspend.getSelection() == false && abend.getSelection() == false) {
			setErrorMessage(Messages.BatchDebugDisconnectPage_1); //$NON-NLS-1$
			return super.isPageComplete();
		}

		return true;
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout(1, false);
		composite.setLayout(layout);
		Group radiobuttons = new Group(composite, SWT.NONE);
		layout = new GridLayout(1, false);
		radiobuttons.setLayout(layout);
		radiobuttons.setText(Messages.BatchDebugDisconnectPage_2); //$NON-NLS-1$

		abend = new Button(radiobuttons, SWT.RADIO);
		abend.setText(Messages.BatchDebugDisconnectPage_3); //$NON-NLS-1$
		abend.setToolTipText(Messages.BatchDebugDisconnectPage_4); //$NON-NLS-1$

		suspend = new Button(radiobuttons, SWT.RADIO);
		suspend.setText(Messages.BatchDebugDisconnectPage_5); //$NON-NLS-1$
		suspend.setToolTipText(Messages.BatchDebugDisconnectPage_6); //$NON-NLS-1$
		// When the session is not at a breakpoint, suspend is disabled and the end option gets
		// alternative wording, leaving ending as the only choice.
		if (!session.isAtBreakpoint()) {
			abend.setEnabled(true);
			abend.setText(Messages.BatchDebugDisconnectPage_7); //$NON-NLS-1$
			abend.setToolTipText(Messages.BatchDebugDisconnectPage_8); //$NON-NLS-1$
			suspend.setSelection(false);
			suspend.setEnabled(false);
		}
		/**
		 * Add Selection listener for all of the radio buttons.
		 */
		abend.addSelectionListener(selectionlistener);
		suspend.addSelectionListener(selectionlistener);
		composite.setSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		setControl(composite);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, CONTEXT_HELP_ID);
	}
}
