/*
 * Shows the disconnect choices for a CICS debug session in two groups. The suspend group can
 * suspend the session, first unset all breakpoints, or first unset monitoring. The abend group
 * ends the program with no dump, a standard dump or a user code. createControl enables only one
 * group, depending on whether the session is stopped at a breakpoint. A shared listener makes the
 * six radio buttons exclusive across both groups. doFinish cancels any pending initialization job,
 * then carries out the first selected option, and isPageComplete requires that some option be
 * selected.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.common.verifytoUpperCase;
import com.ca.intertest.debug.CVMI;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.tools.ITException;
import com.ca.intertest.tools.TerminateProgramMessage;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class CICSDebugDisconnectPage extends DebugDisconnectPage {

	@SuppressWarnings("unused")
	static final String cacopyright = "Copyright \ufffd 2017 CA"; //$NON-NLS-1$

	private Button suspend;
	private Button removebkpts;
	private Button removemonitor;
	private Button nodump;
	private Button standard;
	private Button userdefined;
	private Group suspendgroup;
	private Group abendgroup;
	private Text usercode;

	private final String CONTEXT_HELP_ID = "com.ca.intertest.cicsDebugDisconnectPage"; //$NON-NLS-1$

	public CICSDebugDisconnectPage(String pageName, debugSession session) {
		super(pageName, session);
	}

	@Override
	public boolean doFinish() {

		// The initialization job is cancelled before any message is sent, so it cannot keep
		// running against a session that is being suspended or ended.
		Job initJob = session.getInitializationJob();
		if (initJob != null) {
			initJob.cancel();
		}

		// Options are checked in a fixed order and only the first selected one runs; with nothing
		// selected the wizard does not finish.
		if (suspend.getSelection()) {
			session.suspendSession();
		} else if (removebkpts.getSelection()) {
			// Unset messages go out before suspendSession so they are sent while the session is
			// still active.
			session.sendUnsetBreakpointsMessages();
			session.suspendSession();
		} else if (removemonitor.getSelection()) {
			session.sendUnsetMonitorMessages();
			session.suspendSession();
		} else if (nodump.getSelection()) {
			// The no-dump option sends four blanks as the abend code, the standard option sends
			// "XXXX", and the user option sends the typed text as it stands.
			AbendTask("    "); //$NON-NLS-1$
		} else if (standard.getSelection()) {
			AbendTask("XXXX"); //$NON-NLS-1$
		} else if (userdefined.getSelection()) {
			AbendTask(usercode.getText());
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Wraps one terminate message in a CVMI request and runs it through the session's talker. The
	 * message names the program from the talker's current break message, so it depends on the
	 * program being stopped. Failures are logged and not reported to the caller.
	 */
	private void AbendTask(String code) {

		CVMI cvmi = new CVMI();
		try {
			TerminateProgramMessage message = new TerminateProgramMessage();
			message.setABENDCode(code);
			message.setProgram(session.getTalker().getBreakmessage().getProgram());
			cvmi.addMessage(message);
			session.getTalker().processExecute(cvmi);
		} catch (ITException e) {
			Logger.loggit(e);
		}

	}

	@Override
	public void createControl(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		composite.setLayout(layout);

		Group radiobuttons = new Group(composite, SWT.NONE);
		GridData gd_radiobuttons = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		// A width hint of 360 pixels keeps the group from shrinking to the width of its widest
		// label.
		gd_radiobuttons.widthHint = 360;
		radiobuttons.setLayoutData(gd_radiobuttons);
		layout = new GridLayout(1, false);
		radiobuttons.setLayout(layout);
		radiobuttons.setText(Messages.CICSDebugDisconnectPage_1);

		
		// Suspend Options
		suspendgroup = new Group(radiobuttons, SWT.NONE);
		suspendgroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		suspendgroup.setText(Messages.CICSDebugDisconnectPage_2);
		GridLayout suspendLayout = new GridLayout(2, false);
		suspendgroup.setLayout(suspendLayout);
		
		suspend = new Button(suspendgroup, SWT.RADIO);
		suspend.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		suspend.setText(Messages.CICSDebugDisconnectPage_3);
		suspend.setToolTipText(Messages.CICSDebugDisconnectPage_4);

		removebkpts = new Button(suspendgroup, SWT.RADIO);
		removebkpts.setText(Messages.CICSDebugDisconnectPage_5);
		removebkpts.setToolTipText(Messages.CICSDebugDisconnectPage_6);
		GridData removebkptsData = new GridData();
		removebkptsData.horizontalSpan = 2;
		removebkpts.setLayoutData(removebkptsData);

		removemonitor = new Button(suspendgroup, SWT.RADIO);
		// Monitoring removal is the default choice, but it stays selected only when the session is
		// not at a breakpoint; otherwise the suspend buttons are cleared below.
		removemonitor.setSelection(true);
		removemonitor.setText(Messages.CICSDebugDisconnectPage_7);
		removemonitor.setToolTipText(Messages.CICSDebugDisconnectPage_8);
		GridData removemonitorData = new GridData();
		removemonitorData.horizontalSpan = 2;
		removemonitor.setLayoutData(removemonitorData);

		abendgroup = new Group(radiobuttons, SWT.NONE);
		abendgroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		abendgroup.setText(Messages.CICSDebugDisconnectPage_9);
		GridLayout abendLayout = new GridLayout(2, false);
		abendgroup.setLayout(abendLayout);

		nodump = new Button(abendgroup, SWT.RADIO);
		nodump.setText(Messages.CICSDebugDisconnectPage_10);
		nodump.setToolTipText(Messages.CICSDebugDisconnectPage_11);
		GridData nodumpData = new GridData();
		nodumpData.grabExcessHorizontalSpace = true;
		nodumpData.horizontalSpan = 2;
		nodump.setLayoutData(nodumpData);

		standard = new Button(abendgroup, SWT.RADIO);
		standard.setText(Messages.CICSDebugDisconnectPage_12);
		standard.setToolTipText(Messages.CICSDebugDisconnectPage_13);
		GridData standardData = new GridData();
		standardData.horizontalSpan = 2;
		standard.setLayoutData(standardData);

		userdefined = new Button(abendgroup, SWT.RADIO);
		userdefined.setText(Messages.CICSDebugDisconnectPage_14);
		userdefined.setToolTipText(Messages.CICSDebugDisconnectPage_15);

		// The user abend code is forced to upper case and limited to four characters.
		usercode = new Text(abendgroup, SWT.NONE);
		usercode.addVerifyListener(new verifytoUpperCase());
		usercode.setTextLimit(4);
		usercode.addSelectionListener(selectionlistener);

		// Abend options need the program stopped at a breakpoint; otherwise only suspend options
		// stay enabled, and at a breakpoint only abend options, none of them preselected.
		if (!session.isAtBreakpoint()) {
			for (Control child : abendgroup.getChildren()) {
				if (child instanceof Button) {
					Button button = (Button) child;
					if ((button.getStyle() & SWT.RADIO) != 0) {
						button.setEnabled(false);
					}
				}
			}

		} else {
			for (Control child : suspendgroup.getChildren()) {
				if (child instanceof Button) {
					Button button = (Button) child;
					if ((button.getStyle() & SWT.RADIO) != 0) {
						button.setEnabled(false);
						button.setSelection(false);
					}
				}
			}
		}

		// SWT keeps radio buttons exclusive only among siblings in one parent. Without this
		// listener, a suspend option and an abend option could both stay selected.
		final Composite[] composites = { abendgroup, suspendgroup };

		SelectionListener radioGroup = new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}

			@Override
			public void widgetSelected(SelectionEvent event) {
				// All radio buttons in both groups are cleared first and then the clicked one is
				// selected again, so exactly one choice remains.
				for (Composite comp : composites) {
					for (Control child : comp.getChildren()) {
						if (child instanceof Button) {
							Button button = (Button) child;
							if ((button.getStyle() & SWT.RADIO) != 0) {
								button.setSelection(false);
							}
						}
					}
				}
				Button button = (Button) event.widget;
				button.setSelection(true);
				// Update the wizard buttons e.g. Next, Finish etc
				getWizard().getContainer().updateButtons();
			}
		};

		for (Composite comp : composites) {
			for (Control child : comp.getChildren()) {
				if (child instanceof Button) {
					Button button = (Button) child;
					if ((button.getStyle() & SWT.RADIO) != 0) {
						button.addSelectionListener(radioGroup);
					}
				}
			}
		}

		// The composite is sized to its preferred size before the wizard takes it as the page
		// control.
		composite.setSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		setControl(composite);

		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, CONTEXT_HELP_ID);

	}

	/**
	 * Succeeds once any option is selected; removemonitor is preselected when not at a
	 * breakpoint, so the page then starts complete.
	 */
	@Override
	public boolean isPageComplete() {

		// Clears any earlier error so the message appears only while nothing is selected.
		setErrorMessage(null);
		if (suspend.getSelection()) {
			return true;
		}
		if (removebkpts.getSelection()) {
			return true;
		}
		if (removemonitor.getSelection()) {
			return true;
		}
		if (nodump.getSelection()) {
			return true;
		}
		if (standard.getSelection()) {
			return true;
		}
		if (userdefined.getSelection()) {
			return true;
		}
		setErrorMessage(Messages.CICSDebugDisconnectPage_16);
		return false;

	}

}
