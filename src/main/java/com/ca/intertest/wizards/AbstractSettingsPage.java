/*
 * Base for settings wizard pages that edit debug-session options through an
 * AbstractSettingsWizard. A subclass calls startCreateControl first, which stores the wizard and
 * session, builds the three listeners and adds the file-server combo. It then adds its own
 * widgets, usually including setOptions, and ends with endCreateControl. Any selection or text
 * change sets the shared changed flag and refreshes the dialog buttons. saveSettings writes the
 * checkbox states, server choice and subclass groups back into the wizard. validatePage only shows
 * warnings, while validateSubmit sets errors and blocks submission.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.common.Messages;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.server.FileServer;
import com.ca.intertest.server.ServerList;

import java.util.ArrayList;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;

public abstract class AbstractSettingsPage extends WizardPage {
	
    static final String cacopyright = "Copyright \ufffd 2017 Example Corp"; //$NON-NLS-1$

	/**
	 * Starts as the wizard's server; saveSettings replaces it with the combo choice, or null when
	 * nothing is selected.
	 */
	protected FileServer currentServer;
	protected Combo serverCombo;
	
	/**
	 * Combo items are added in this list's order, so a combo index is also an index into this
	 * list.
	 */
	protected ArrayList<FileServer> serverList;
	
	protected Button dontShowMe;
	/**
	 * Created in setOptions; saveSettings reads this button and dontShowMe, so setOptions must run
	 * before it.
	 */
	protected Button stepAfter = null;
    
	protected AbstractSettingsWizard wizard;
	protected debugSession session;
	
	protected FocusListener focuslistener;
	protected SelectionListener selectionlistener;
	protected ModifyListener modifylistener;
	
	/**
	 * Set by the listeners and by handleEvent, cleared at the end of saveSettings.
	 */
	protected boolean changed = false;
	
	/**
	 * Only created when isCICS is true; otherwise it stays null.
	 */
	protected Button defaultStatementTrace = null;	
	
	public AbstractSettingsPage(String pageName) {
		
		super(pageName);

	}

	public AbstractSettingsPage(String pageName, String title, ImageDescriptor titleImage) {
		super(pageName, title, titleImage);

	}
	
	/**
	 * Must run before setOptions and createFileServerList, which use the wizard and the listeners
	 * set here.
	 */
	protected Composite startCreateControl(Composite parent) {
		initializeDialogUnits(parent);
		// The owning wizard must be an AbstractSettingsWizard for this cast to work.
		wizard = (AbstractSettingsWizard)getWizard();
		session = wizard.getSession();
		
		focuslistener = new FocusListener() {

			public void focusGained(FocusEvent e) {
			}

			// Refreshes the buttons when focus leaves the combo, so the finish state is checked
			// again.
			public void focusLost(FocusEvent e) {
				wizard.getContainer().updateButtons();
			}
			
		};
		
		selectionlistener = new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}
			
			// A selection on a Button or Combo marks the page changed; other sources only refresh
			// the buttons.
			public void widgetSelected(SelectionEvent e) {
				if (e.getSource() instanceof Button) {
					changed = true;
				}
				else if (e.getSource() instanceof Combo) {
					changed = true;
				}
				
				wizard.getContainer().updateButtons();
			}
			
		};

		modifylistener = new ModifyListener() {
			
			public void modifyText(ModifyEvent e) {
				changed = true;
				
				wizard.getContainer().updateButtons();
			}

		};

		
		
		// One-column grid, with the server group as its first row.
		final Composite composite = new Composite(parent, SWT.NONE);
	    GridLayout gridLayout = new GridLayout(1, true);
	    composite.setLayout(gridLayout);
	    
	    createFileServerList(composite);
	    
	    return composite;
	}
	
	protected void endCreateControl(Composite parent) {
	    

	    // The parent is sized to its preferred size so an enclosing ScrolledComposite can scroll
	    // it; the scroller then becomes the page control.
	    parent.setSize(parent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
	    final Composite comp = parent.getParent();
	    
	    if (comp instanceof ScrolledComposite)
	    	setControl(comp);
	    else
	    	setControl(parent);
	    
	    // The initial completion state comes from validatePage.
	    setPageComplete(validatePage());
	}
	
	protected void setOptions(Composite composite) {
		
		final Group optionsGroup = new Group(composite, SWT.NONE);
		optionsGroup.setLayout(new GridLayout(1, false));
		// Fills horizontally, spanning one column and two rows.
		GridData grData = new GridData(SWT.FILL, SWT.NONE, true, true, 1, 2);
		optionsGroup.setLayoutData(grData);
		optionsGroup.setText(Messages.AbstractSettingsPage_0);
		
		dontShowMe = new Button(optionsGroup, SWT.CHECK);
		dontShowMe.setLayoutData(new GridData(256, SWT.NONE, true, false));
		dontShowMe.setText(Messages.AbstractSettingsPage_1);
		// Settings are stored as strings; a missing key comes back from wizard.get as an empty
		// string, which parses to false.
		dontShowMe.setSelection(Boolean.parseBoolean(wizard.get("settingsShowWizard"))); //$NON-NLS-1$
		dontShowMe.addSelectionListener(selectionlistener);
		dontShowMe.setToolTipText(Messages.AbstractSettingsPage_2);
		
		stepAfter = new Button(optionsGroup, SWT.CHECK);
		stepAfter.setLayoutData(new GridData(256, SWT.NONE, true, false));
		stepAfter.setText(Messages.AbstractSettingsPage_3);
		stepAfter.setSelection(Boolean.parseBoolean(wizard.get("step_after"))); //$NON-NLS-1$
		stepAfter.addSelectionListener(selectionlistener);
		stepAfter.setToolTipText(Messages.AbstractSettingsPage_4);
		
		
		// The CICS-only option starts from the session's value, not from the settings map.
		if (isCICS()) {
			defaultStatementTrace = new Button(optionsGroup, SWT.CHECK);
			defaultStatementTrace.setText(Messages.AbstractSettingsPage_9);		
			defaultStatementTrace.setSelection(session.isDefaultStatementTraceForAutomaticallyAddedPrograms());
			defaultStatementTrace.setLayoutData(new GridData(256, SWT.NONE, true, false));
			defaultStatementTrace.addSelectionListener(selectionlistener);
			defaultStatementTrace.setToolTipText(Messages.AbstractSettingsPage_10);
		}
		
		// Lets a subclass add its own checkboxes to the same options group.
		setOptionalButtons(optionsGroup);
	}
	
	protected abstract void createSettings(Composite composite);

	protected abstract void setOptionalButtons(Composite optionsGroup);
	
	protected void createFileServerList(Composite parent) {
	
		getServerList();
		
		final Group serverGroup = new Group(parent, SWT.NONE);
		serverGroup.setLayout(new GridLayout());
		serverGroup.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		serverGroup.setText(Messages.AbstractSettingsPage_5);
		
		serverCombo = new Combo(serverGroup, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		serverCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		for (FileServer server : serverList) {
			serverCombo.add(server.getName());
		}
		
		// indexOf gives -1 when the current server is null or not in the list, and the combo then
		// has no selection, which makes validatePage show a warning.
		int ix = serverList.indexOf(currentServer);
		serverCombo.select(ix);

		serverCombo.addSelectionListener(selectionlistener);
		serverCombo.addFocusListener(focuslistener);
	}
	
	
	
	private void getServerList() {
		currentServer = wizard.getFileServer();
		serverList = ServerList.getInstance().getFileServers();	
	}
	
	protected abstract boolean isCICS();
	protected abstract boolean isBatch();
	
	/**
	 * Writes widget state into the wizard's settings map; AbstractSettingsWizard.performFinish
	 * calls it on the starting page before copying the map into the store.
	 */
	void saveSettings() {
		
		wizard.put("settingsShowWizard", Boolean.toString(dontShowMe.getSelection())); //$NON-NLS-1$
		wizard.put("step_after", Boolean.toString(stepAfter.getSelection())); //$NON-NLS-1$
		
		if (isCICS()) {
			// Only for CICS, the one case where the button exists.
			wizard.put("default_statement_trace", Boolean.toString(defaultStatementTrace.getSelection())); //$NON-NLS-1$
		}
		
		int ix = serverCombo.getSelectionIndex();
		
		// No selection stores a null server in the wizard.
		if (ix >= 0)
			currentServer = serverList.get(ix);
		else
			currentServer = null;
		
		wizard.setFileServer(currentServer);
		// The application id is cleared on each save; performFinish later passes it to a CICS
		// session.
		wizard.setApplID(""); //$NON-NLS-1$
		
		saveSetupGroup();
		
		changed = false;
		
	}
	
	public abstract void saveSetupGroup();
	
	/**
	 * Only sets or clears a warning and returns true, so the page is never marked incomplete here;
	 * blocking checks live in validateSubmit.
	 */
	protected boolean validatePage() {
		
		boolean ok = true;

		setErrorMessage(null);
		
		// No servers at all gets a different warning from servers with none chosen.
		if (serverCombo.getItemCount() < 1) {			
			setMessage(Messages.AbstractSettingsPage_6, WARNING);
		}
		
		else if (serverCombo.getSelectionIndex() < 0 || serverCombo.getText().length() < 1) 
			setMessage(Messages.AbstractSettingsPage_7, WARNING);
		else
			setMessage(null, WARNING);
		
		return ok;
		
	}
	
	/**
	 * Repeats the validatePage checks as errors; for a missing choice it also moves focus to the
	 * combo and returns false.
	 */
	protected boolean validateSubmit() {

		boolean ok = true;
		
		if (serverCombo.getItemCount() < 1) {
			setErrorMessage(Messages.AbstractSettingsPage_8);
			ok = false;
		}
		else if (serverCombo.getSelectionIndex() < 0 || serverCombo.getText().length() < 1) {
			setErrorMessage(Messages.AbstractSettingsPage_7);
			serverCombo.setFocus();
			ok = false;
		}
		else
			setErrorMessage(null);
			
		
		return ok;
	}
	
	/**
	 * Generic SWT listener entry point: marks the page changed and refreshes the buttons.
	 */
	public void handleEvent(Event event) {
		changed = true;	 
		getContainer().updateButtons();
	}

    public boolean canSubmit() {
    	return validateSubmit();
    }
}
