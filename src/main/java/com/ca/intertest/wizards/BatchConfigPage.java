package com.ca.intertest.wizards;

import com.ca.intertest.common.Messages;
import com.ca.intertest.debug.IDebugMarker;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugMarkerGroup;
import com.ca.intertest.debug.debugSession;

import org.eclipse.core.resources.IResource;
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.PlatformUI;

/**
 * Batch Debugging configuration
 */
public class BatchConfigPage extends WizardPage implements Listener {

	static final String cacopyright = "Copyright \ufffd 2017 CA";

	private debugMarkerGroup group = null;
	private Button monitor = null;
	private Button datamonitor;
	private boolean changed = false;

	// variables for use in performing pre- and post-wizard actions
	IResource resource;
	debugFile item;
	String title;
	debugSession session;
	private SelectionListener selectionlistener;
	protected BatchConfigWizard wizard;
	private final String CONTEXT_HELP_ID = "com.ca.intertest.batchConfigPage"; //$NON-NLS-1$

	/**
	 * Constructor for the page. Sets values for use on the displayed page.
	 * 
	 * @param pageName - String
	 */
	public BatchConfigPage(String pageName) {
		super(pageName);
	}

	/**
	 * Constructor of the page with extra information
	 * 
	 * @param pageName - String
	 * @param title - String
	 * @param titleImage - Image
	 */
	public BatchConfigPage(String pageName, String title, ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
	}

	/*
	 * set up internal variables, then call the methods to display the page
	 */
	public void createControl(Composite parent) {

		// The page only works inside a BatchConfigWizard; the wizard's debug file supplies the
		// marker group and session used by every other method.
		wizard = (BatchConfigWizard) getWizard();
		item = wizard.getDebugfile();
		group = item.getMarkergroup();
		session = item.getSession();

		/*
		 * Button Selection Listener - when a button is selected mark the page as changed and update the wizard
		 * buttons.
		 */
		selectionlistener = new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {

			}

			// Only Button sources mark the page changed, which is what enables Finish through
			// validatePage.
			public void widgetSelected(SelectionEvent e) {
				if (e.getSource() instanceof Button) {
					changed = true;
					wizard.getContainer().updateButtons();
				}

			}

		};

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 4;
		layout.verticalSpacing = 4;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, true));

		/*
		 * Always display the ON/OFF checkbox for statement breaks
		 */
		monitor = new Button(composite, SWT.CHECK);
		monitor.setSelection(item.isMonitor());
		monitor.setText(Messages.BatchConfigPage_1); //$NON-NLS-1$
		monitor.setToolTipText(Messages.BatchConfigPage_2); //$NON-NLS-1$
		monitor.addSelectionListener(selectionlistener);

		/*
		 * If we are debugging in Batch User mode - disable this checkbox.
		 */
		if (session.isBatch() && session.isDebugging()) {
			if (monitor.getSelection()) {
				monitor.setEnabled(false);
			}
		}

		// loop through ALL the markers. If the file type is NOT COBOL II - don't add the CALL Break to it.
		// since it's not available for other file types.
		//
		String format = Messages.BatchConfigPage_3; //$NON-NLS-1$
		String rbpTooltip = Messages.BatchConfigPage_4; //$NON-NLS-1$

		for (IDebugMarker marker : group.getChildren()) {
			boolean enable = true;

			// 64 is the CALL break command, 32 the COBOL II language
			if (marker.getCommandID() == 64) {
				if (item instanceof debugFile) {
					if (item.getLanguage() != 32) {
						continue;
					}
				}
			}
			final Button button = new Button(composite, SWT.CHECK);
			button.setText(String.format(format, marker.toString()));
			button.setToolTipText(String.format(rbpTooltip, marker.toString()));
			button.setSelection(marker.isEnabled());
			// The marker rides on the button so the shared listener below can find which marker to
			// toggle.
			button.setData(marker);
			button.setEnabled(enable);
			button.addSelectionListener(new SelectionListener() {

				/*
				 * currently not used
				 */
				public void widgetDefaultSelected(SelectionEvent e) {

				}

				/*
				 * enable or disable the marker attached to the checkbox
				 */

				public void widgetSelected(SelectionEvent e) {
					Button widget = (Button) e.widget;
					IDebugMarker marker = (IDebugMarker) widget.getData();
					// The marker's enabled state changes at once, before Finish; doFinish then
					// saves the group.
					marker.setEnabled(widget.getSelection());
					changed = true;
					wizard.getContainer().updateButtons();
				}

			}

			);
		}

		// Only if the file is a COBOL II program, display the selection
		// for Data Monitoring
		if (item.getLanguage() == 32) {
			datamonitor = new Button(composite, SWT.CHECK);
			datamonitor.setSelection(item.isDataMonitor());
			datamonitor.setText(Messages.BatchConfigPage_5); //$NON-NLS-1$
			datamonitor.setToolTipText(Messages.BatchConfigPage_6); //$NON-NLS-1$
			datamonitor.setSelection(item.isDataMonitor());
			datamonitor.addSelectionListener(selectionlistener);
		}

		// Display the screen, set the current control for futher processing and turn
		// the finish button on or off as necessary
		//
		parent.setSize(parent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		setControl(composite);
		// Finish starts disabled, because changed is false until a checkbox is clicked.
		setPageComplete(validatePage());
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, CONTEXT_HELP_ID);

	}

	/*
	 * validate the data before allowing them to click Finish
	 */
	protected boolean validatePage() {
		// Messages are cleared first so a warning from an earlier check does not linger after the
		// user unticks data monitoring.
		setErrorMessage(null);
		setMessage(null, IMessageProvider.WARNING);

		// if the user selects COBOL II data breaks on a TEST only program
		// warn them it will not work.
		//
		if (session.isStatementTrace() == false) {
			if (datamonitor != null && datamonitor.getSelection()) {
				setMessage(Messages.BatchConfigPage_7, IMessageProvider.WARNING); //$NON-NLS-1$
			}
		}

		// Completion means "something was edited", not "the input is valid".
		return changed;
	}

	/*
	 * Process the data when they click finish
	 * 
	 * @return boolean
	 */
	public boolean doFinish() {

		// First, enable and save all the breaks
		//
		group.cleanEnable();
		// Order matters: the group is tidied and checked before it is saved, so the save writes
		// the final marker state.
		group.checkChanged();
		group.save();

		// If the user asks for SEE - Start, then turn it on
		//
		if (monitor != null) {
			item.setMonitor(monitor.getSelection());
		}

		// if they ask for COBOL II Data Monitoring then start it up.
		//
		if (datamonitor != null) {
			item.setDataMonitor(datamonitor.getSelection());
		}

		return true;

	}

	/**
	 * We are not currently displaying the executable, so this method is not used
	 * 
	 * @param event - Event
	 */
	public void handleEvent(Event event) {

	}

	/**
	 * verify the page is complete
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isPageComplete() {
		// The wizard container calls this on every updateButtons, so validatePage also refreshes
		// the warning each time.
		return validatePage();
	}

}
