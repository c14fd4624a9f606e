/*
 * Builds a CICS debug configuration page for the wizard's debugFile. It offers check boxes for
 * monitoring, one per marker of the file's marker group, execution counts, statement trace and,
 * for one language only, data monitoring. Marker boxes write straight into their markers when
 * clicked, while the other boxes are only compared with the file's flags in doFinish. Any click
 * sets changed, which validatePage returns, so the page is complete only after an edit. doFinish
 * saves the marker group, stores the flags, hands each differing flag to the session and then
 * posts.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.debug.IDebugMarker;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugMarkerGroup;
import com.ca.intertest.debug.debugSession;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

/**
 * CICS Debugging configuration of one program, terminal or transaction
 */
public class CICSConfigPage extends WizardPage {

	static final String cacopyright = "Copyright \ufffd 2017 CA"; //$NON-NLS-1$

	/**
	 * group, item and session are taken from the wizard in createControl, so validatePage and
	 * doFinish need createControl to have run first.
	 */
	private debugMarkerGroup group = null;
	Button monitor = null;
	Button trace;
	Button datamonitor;
	Button counts;
	/**
	 * Set by any check box click and never reset; it is the page's completion state.
	 */
	private boolean changed = false;

	debugFile item;
	debugSession session;
	private SelectionListener selectionlistener;
	protected CICSConfigWizard wizard;
	private final String CONTEXT_HELP_ID = "com.ca.intertest.cicsConfigPage"; //$NON-NLS-1$

	/**
	 * Constructor of the page with extra information
	 * 
	 * @param pageName - String
	 * @param title - String
	 * @param titleImage - Image
	 */
	public CICSConfigPage(String pageName, String title, ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
	}

	public void createControl(Composite parent) {

		wizard = (CICSConfigWizard) getWizard();
		item = wizard.getDebugfile();
		group = item.getMarkergroup();
		session = item.getSession();

		// Shared by the monitor, counts, trace and data monitor boxes.
		selectionlistener = new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {

			}

			// datamonitor stays null unless the language check further down created it.
			public void widgetSelected(SelectionEvent e) {
				// The data monitor records only what the statement trace collects.
				if (datamonitor != null)
					datamonitor.setEnabled(trace.getSelection());
				changed = true;
				wizard.getContainer().updateButtons();
			}

		};

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 4;
		layout.verticalSpacing = 4;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, true));

		monitor = new Button(composite, SWT.CHECK);
		monitor.setSelection(item.isMonitor());
		monitor.setText(Messages.NewItemPage_11);
		monitor.addSelectionListener(selectionlistener);

		// The CALL break (command 64) is offered for COBOL II (language 32) only, as on the batch
		// page.
		for (IDebugMarker marker : group.getChildren()) {
			// Skipped markers get no box, so their enabled state cannot be changed on this page.
			if (marker.getCommandID() == 64 && item.getLanguage() != 32) {
				continue;
			}
			final Button button = new Button(composite, SWT.CHECK);
			button.setText(String.format(Messages.BatchConfigPage_3, marker.toString()));
			button.setToolTipText(String.format(Messages.BatchConfigPage_4, marker.toString()));
			button.setSelection(marker.isEnabled());
			button.setData(marker);
			button.addSelectionListener(new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) {

				}

				// The marker's enabled flag changes at click time, before Finish; the group calls
				// in doFinish then work on those flags.
				public void widgetSelected(SelectionEvent e) {
					Button widget = (Button) e.widget;
					((IDebugMarker) widget.getData()).setEnabled(widget.getSelection());
					changed = true;
					wizard.getContainer().updateButtons();
				}

			});
		}

		counts = new Button(composite, SWT.CHECK);
		counts.setSelection(item.isExecutionCount());
		counts.setText(Messages.CICSConfigPage_0);
		counts.addSelectionListener(selectionlistener);

		trace = new Button(composite, SWT.CHECK);
		trace.setSelection(item.isStatementTrace());
		trace.setText(Messages.NewItemPage_12);
		trace.addSelectionListener(selectionlistener);

		// Data monitoring is offered for COBOL II programs only.
		if (item.getLanguage() == 32) {
			datamonitor = new Button(composite, SWT.CHECK);
			datamonitor.setSelection(item.isDataMonitor());
			datamonitor.setText(Messages.BatchConfigPage_5);
			datamonitor.setToolTipText(Messages.BatchConfigPage_6);
			// The data monitor box starts enabled only when the trace box is selected.
			datamonitor.setEnabled(trace.getSelection());
			datamonitor.addSelectionListener(selectionlistener);
		}

		// Resizes the parent to the preferred size of its contents.
		parent.setSize(parent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		setControl(composite);
		// Starts incomplete, because changed is still false.
		setPageComplete(validatePage());
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, CONTEXT_HELP_ID);

	}

	/*
	 * Finish is enabled once something changed; a data monitor the session cannot serve only
	 * warns.
	 */
	protected boolean validatePage() {
		setErrorMessage(null);
		// Clears earlier messages on each check, so the warning reflects only the current boxes.
		setMessage(null, IMessageProvider.WARNING);

		// This is only a warning; it does not change the returned value.
		if (datamonitor != null && datamonitor.getSelection() && !session.isDataMonitorOK()) {
			setMessage(Messages.CICSSettingsPage_users_warning, IMessageProvider.WARNING);
		}

		return changed;
	}

	/**
	 * Save the breaks and set the flags; while debugging, the changed trace, data monitor and
	 * execution counts are sent to the server.
	 * 
	 * @return boolean
	 */
	public boolean doFinish() {

		group.cleanEnable();
		group.checkChanged();
		group.save();

		item.setMonitor(monitor.getSelection());

		try {
			// Only flags that differ from the file's current value are stored and handed to the
			// session; unchanged ones skip the session.
			if (counts.getSelection() != item.isExecutionCount()) {
				item.setExecutionCount(counts.getSelection());
				// Submessage 1 turns the counts on, 2 off.
				session.addExecutionCount(item, true, counts.getSelection() ? (short) 1 : (short) 2);
			}
			if (trace.getSelection() != item.isStatementTrace()) {
				item.setStatementTrace(trace.getSelection());
				session.addStatementTrace(item, true);
			}
			if (datamonitor != null && datamonitor.getSelection() != item.isDataMonitor()) {
				item.setDataMonitor(datamonitor.getSelection());
				session.addDataMonitor(item, true);
			}
			// post runs even when no flag changed. Any exception here is logged, and Finish still
			// returns true.
			session.post(null);
		} catch (Exception e) {
			Logger.loggit(e);
		}

		return true;

	}

	@Override
	public boolean isPageComplete() {
		// The page recomputes its state through validatePage on each call, which also refreshes
		// the warning.
		return validatePage();
	}

}
