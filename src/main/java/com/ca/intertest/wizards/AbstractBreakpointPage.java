package com.ca.intertest.wizards;

import com.ca.intertest.common.Messages;
import com.ca.intertest.common.verifyDigit;
import com.ca.intertest.tools.BreakpointMessage;

import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Base page of the breakpoint wizards. Each page is one breakpoint type: it shows a radio button
 * per page of its wizard to switch type, its own settings (setOptions) and the options every
 * breakpoint has: stop after, skip count and, for CICS, drop monitoring. The pages share the
 * wizard's attribute map.
 */
public abstract class AbstractBreakpointPage extends WizardPage {

	static final String cacopyright = "Copyright \ufffd 2017 Example Corp"; //$NON-NLS-1$

	protected AbstractBreakpointWizard wizard;
	protected Map<String, Object> attributes;
	private final String markerType;

	Button stopAfter;
	Text skipCount;
	Button dropMonitoring = null;

	/**
	 * Refreshes the page state and the wizard buttons after any edit.
	 */
	protected ModifyListener modifylistener = new ModifyListener() {

		public void modifyText(ModifyEvent e) {
			getContainer().updateButtons();
		}

	};

	public AbstractBreakpointPage(AbstractBreakpointWizard wizard, String pageName, String markerType) {
		super(pageName);
		this.wizard = wizard;
		// The map belongs to the wizard, so every page reads and writes the same attributes.
		this.attributes = wizard.getAttributes();
		this.markerType = markerType;
		setTitle(pageName);
	}

	/**
	 * @return the marker type of the breakpoints this page creates
	 */
	public String getMarkerType() {
		return markerType;
	}

	/**
	 * Load the page from the attributes of the breakpoint being edited.
	 */
	public abstract void preLoad();

	/**
	 * Put the attributes of this breakpoint type.
	 * 
	 * @return the message of the breakpoint type, or null
	 */
	public abstract BreakpointMessage performFinish();

	/**
	 * Create the settings of this breakpoint type.
	 */
	protected abstract void setOptions(Composite parent);

	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));

		// One radio button per page; choosing one shows that page, the page on show is the
		// breakpoint type that Finish creates.
		AbstractBreakpointPage[] pages = wizard.getBreakpointpages();
		final Composite types = new Composite(composite, SWT.NONE);
		// One column per page keeps all the type radios on one row.
		types.setLayout(new GridLayout(pages.length, false));
		SelectionAdapter typelistener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Object page = e.widget.getData();
				// Radios also fire when they are deselected, so only a selection of another page
				// switches.
				if (((Button) e.widget).getSelection() && page != AbstractBreakpointPage.this) {
					getContainer().showPage((AbstractBreakpointPage) page);
					// This page keeps its own type selected for when it is shown again.
					for (Control button : types.getChildren())
						((Button) button).setSelection(button.getData() == AbstractBreakpointPage.this);
				}
			}
		};
		for (AbstractBreakpointPage page : pages) {
			Button button = new Button(types, SWT.RADIO);
			button.setText(page.getTitle());
			button.setData(page);
			button.setSelection(page == this);
			button.addSelectionListener(typelistener);
		}

		// The type settings are created first, so they sit above the common options group.
		setOptions(composite);

		Group optionsGroup = new Group(composite, SWT.NONE);
		optionsGroup.setLayout(new GridLayout(2, false));
		optionsGroup.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		optionsGroup.setText(Messages.AbstractSettingsPage_0);

		stopAfter = new Button(optionsGroup, SWT.CHECK);
		stopAfter.setLayoutData(new GridData(SWT.LEFT, SWT.NONE, true, false, 2, 1));
		stopAfter.setText(Messages.AbstractBreakpointPage_0);

		Label label = new Label(optionsGroup, SWT.NULL);
		label.setText(Messages.AbstractBreakpointPage_1);

		skipCount = new Text(optionsGroup, SWT.BORDER | SWT.SINGLE);
		GridData griddata = new GridData(SWT.LEFT, SWT.NONE, false, false);
		griddata.widthHint = convertWidthInCharsToPixels(10);
		skipCount.setLayoutData(griddata);
		// Nine digits always fit an int.
		skipCount.setTextLimit(9);
		skipCount.addVerifyListener(new verifyDigit(false));

		// Dropping the monitoring at the break is a CICS option.
		if (wizard.isCICS()) {
			dropMonitoring = new Button(optionsGroup, SWT.CHECK);
			dropMonitoring.setLayoutData(new GridData(SWT.LEFT, SWT.NONE, true, false, 2, 1));
			dropMonitoring.setText(Messages.AbstractBreakpointPage_2);
		}

		// Runs last because it writes to every option control, dropMonitoring included.
		preLoadOptions();

		setControl(composite);
	}

	/**
	 * Load the common options from the attributes; a new breakpoint has the defaults there.
	 */
	protected void preLoadOptions() {
		// A missing or non-Boolean value reads as false.
		stopAfter.setSelection(Boolean.TRUE.equals(attributes.get("stop_after"))); //$NON-NLS-1$
		Object skip = attributes.get("skip_count"); //$NON-NLS-1$
		// A missing skip count shows as 0.
		skipCount.setText(skip == null ? "0" : skip.toString()); //$NON-NLS-1$
		// dropMonitoring exists only on CICS wizards.
		if (dropMonitoring != null)
			dropMonitoring.setSelection(Boolean.TRUE.equals(attributes.get("drop_monitoring"))); //$NON-NLS-1$
	}

	/**
	 * Put the options every breakpoint has; drop_monitoring only for CICS.
	 */
	public void performBaseFinish() {
		attributes.put("stop_after", stopAfter.getSelection()); //$NON-NLS-1$
		String skip = skipCount.getText().trim();
		// An empty field is stored as 0. The nine-digit limit keeps the parse in range: 999999999
		// is below 2147483647.
		attributes.put("skip_count", skip.length() == 0 ? 0 : Integer.parseInt(skip)); //$NON-NLS-1$
		if (dropMonitoring != null)
			attributes.put("drop_monitoring", dropMonitoring.getSelection()); //$NON-NLS-1$
	}

	/**
	 * @return true if the breakpoint is an additional CICS breakpoint on its statement, so the
	 *         breakpoint being edited stays enabled
	 */
	public boolean isNewBP() {
		// The base page never adds a breakpoint; a subclass must override this to return true.
		return false;
	}

	/**
	 * Builds the marker message, e.g. "Conditional: PROG1.intertest [Statement: 42] - MOVE A TO B",
	 * and stores it under IMarker.MESSAGE.
	 */
	protected String getMarkerMessage(String type) {
		StringBuilder msg = new StringBuilder(type + ": "); //$NON-NLS-1$
		msg.append(wizard.getEditor().getResource().getName());
		Object stmnt = attributes.get("stmtNumber"); //$NON-NLS-1$
		// Without a statement number the bracket is left out, e.g. "Conditional: PROG1.intertest -
		// MOVE A TO B".
		if (stmnt != null) {
			msg.append(" [Statement: " + stmnt.toString() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// A missing source is appended as the text "null".
		msg.append(" - " + attributes.get("source")); //$NON-NLS-1$ //$NON-NLS-2$

		// The message is also written into the shared attributes, not just returned.
		attributes.put(IMarker.MESSAGE, msg.toString());
		return msg.toString();
	}

}
