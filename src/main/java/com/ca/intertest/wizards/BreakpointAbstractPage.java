/*
 * Builds the single breakpoint page. A subclass calls createPageControl first, then the area
 * methods in the order the areas should appear, and createControlFinish last. Each type area adds
 * a radio button, tagged with its marker type, to typeButtons. The conditional and watch areas
 * also add combos filled from the sorted variable list. Edits and type changes run update, which
 * copies the chosen type's fields into the shared attribute map and sets the message and the
 * completion state. The common options are read back through the getters.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.common.IConstants;
import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.common.TreeObject;
import com.ca.intertest.common.verifyDigit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The single page of BreakpointWizard. The subclass picks the areas: one radio button per
 * breakpoint type (unconditional, conditional, watch) with its fields, then the options. The
 * fields of the chosen type are written to the wizard's attributes as they change.
 */
public abstract class BreakpointAbstractPage extends WizardPage implements IBreakpointPage {

	static final String cacopyright = "Copyright \ufffd 2017 CA"; //$NON-NLS-1$

	/**
	 * These constants are both the data of the type buttons and the values that update, canFinish
	 * and createControlFinish compare markerType against.
	 */
	private static final String UNCONDITIONAL = "com.ca.intertest.breakpoint.unconditional"; //$NON-NLS-1$
	private static final String CONDITIONAL = "com.ca.intertest.breakpoint.conditional"; //$NON-NLS-1$
	private static final String WATCH = "com.ca.intertest.breakpoint.watch"; //$NON-NLS-1$

	/**
	 * Copied from the wizard in createPageControl; it decides whether createOptionsArea adds the
	 * drop monitoring box.
	 */
	protected boolean isCICS;
	protected BreakpointWizard wizard;
	/**
	 * Set through setAttributes. This must happen before createInfoArea, createControlFinish or
	 * any edit, since those read or write the map without a null check.
	 */
	protected Map<String, Object> attributes;

	private Composite composite;
	/**
	 * Stays null until createControlFinish picks a type. update returns at once while it is null,
	 * so the setText calls of the preload do not write to the attributes.
	 */
	private String markerType = null;
	/**
	 * Holds the buttons in creation order; the first one is the fallback type.
	 */
	private final List<Button> typeButtons = new ArrayList<Button>(3);
	/**
	 * Sorted variable names offered by both variable combos.
	 */
	private List<String> variables;
	private Combo cbpVariable;
	private Combo operator;
	private Text value;
	private Combo watchVariable;
	private Button stopAfter;
	private Text skipCount;
	private Button dropMonitoring;

	private final ModifyListener modifylistener = new ModifyListener() {
		public void modifyText(ModifyEvent e) {
			update();
		}
	};

	/**
	 * A radio change fires for both the deselected and the newly selected button; only the
	 * selected one updates markerType.
	 */
	private final SelectionAdapter typelistener = new SelectionAdapter() {
		public void widgetSelected(SelectionEvent e) {
			if (((Button) e.widget).getSelection()) {
				markerType = (String) e.widget.getData();
				update();
			}
		}
	};

	public BreakpointAbstractPage(String pageName) {
		super(pageName);
	}

	public void setAttributes(Map<String, Object> attributes) {
		this.attributes = attributes;
	}

	/**
	 * Must run before any area method, because it creates the composite those methods add to and
	 * the variable list their combos are filled from.
	 */
	protected void createPageControl(Composite parent) {
		initializeDialogUnits(parent);
		wizard = (BreakpointWizard) getWizard();
		isCICS = wizard.isCICS();
		setTitle(wizard.getWindowTitle());

		composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		// Variable names of the program, as the Abstract*Wizard path lists them (type 1).
		variables = new ArrayList<String>();
		// Keeps a data name only when the first TreeObject in its list has type 1.
		for (Map.Entry<String, ArrayList<TreeObject>> entry : wizard.getDataNames().entrySet()) {
			if (entry.getValue().get(0).getType() == 1)
				variables.add(entry.getKey());
		}
		Collections.sort(variables);
	}

	/**
	 * The source of the statement.
	 */
	protected void createInfoArea() {
		Label info = new Label(composite, SWT.NONE);
		info.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
		// String.valueOf shows "null" when the map has no source entry.
		info.setText(String.valueOf(attributes.get("source"))); //$NON-NLS-1$
	}

	protected void createBlankLine() {
		// An empty label spanning both columns, used as a spacer row in the two-column grid.
		new Label(composite, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
	}

	protected void createUnconditionalArea() {
		createTypeButton(getUbpButtonText(), UNCONDITIONAL);
	}

	protected void createConditionalArea() {
		createTypeButton(getCbpButtonText(), CONDITIONAL);
		cbpVariable = createVariableCombo();

		new Label(composite, SWT.NULL).setText(Messages.ConditionalBreakpointPage_0);
		operator = new Combo(composite, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		operator.setItems(IConstants.OPERATOR_TEXTS);
		// The first operator is selected before the listener is added, so this does not trigger
		// update.
		operator.select(0);
		operator.addModifyListener(modifylistener);

		new Label(composite, SWT.NULL).setText(Messages.ConditionalBreakpointPage_1);
		value = new Text(composite, SWT.BORDER | SWT.SINGLE);
		value.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		value.addModifyListener(modifylistener);
	}

	protected void createVariableArea() {
		createTypeButton(Messages.VariableBreakpointPage_0, WATCH);
		watchVariable = createVariableCombo();
	}

	protected void createOptionsArea() {
		stopAfter = new Button(composite, SWT.CHECK);
		stopAfter.setLayoutData(new GridData(SWT.LEFT, SWT.NONE, true, false, 2, 1));
		stopAfter.setText(Messages.AbstractBreakpointPage_0);

		new Label(composite, SWT.NULL).setText(Messages.AbstractBreakpointPage_1);
		skipCount = new Text(composite, SWT.BORDER | SWT.SINGLE);
		GridData griddata = new GridData(SWT.LEFT, SWT.NONE, false, false);
		griddata.widthHint = convertWidthInCharsToPixels(10);
		skipCount.setLayoutData(griddata);
		skipCount.setTextLimit(9);
		skipCount.setText("0"); //$NON-NLS-1$
		skipCount.addVerifyListener(new verifyDigit(false));

		if (isCICS) {
			dropMonitoring = new Button(composite, SWT.CHECK);
			dropMonitoring.setLayoutData(new GridData(SWT.LEFT, SWT.NONE, true, false, 2, 1));
			dropMonitoring.setText(Messages.AbstractBreakpointPage_2);
		}
	}

	/**
	 * Loads the breakpoint being edited, chooses its type (else the first one offered) and sets
	 * the control.
	 */
	protected void createControlFinish() {
		// The left variable goes into both combos when both exist, because only the combo of the
		// chosen type is read later.
		if (wizard.canPreLoad()) {
			Object left = attributes.get("left_variable"); //$NON-NLS-1$
			if (left != null) {
				if (cbpVariable != null)
					cbpVariable.setText(left.toString());
				if (watchVariable != null)
					watchVariable.setText(left.toString());
			}
			Object oper = attributes.get("operator"); //$NON-NLS-1$
			// The stored operator is one-based: a stored 3 selects index 2. Values that are not
			// Integer are ignored.
			if (operator != null && oper instanceof Integer)
				operator.select((Integer) oper - 1);
			Object right = attributes.get("right_variable"); //$NON-NLS-1$
			if (value != null && right != null)
				value.setText(right.toString());
			stopAfter.setSelection(Boolean.TRUE.equals(attributes.get("stop_after"))); //$NON-NLS-1$
			Object skip = attributes.get("skip_count"); //$NON-NLS-1$
			if (skip != null)
				skipCount.setText(skip.toString());
			if (dropMonitoring != null)
				dropMonitoring.setSelection(Boolean.TRUE.equals(attributes.get("drop_monitoring"))); //$NON-NLS-1$
		}

		// The type of an existing marker overrides the stored markerType. If reading it throws
		// CoreException, the stored value stays.
		String type = (String) attributes.get("markerType"); //$NON-NLS-1$
		if (wizard.getMarker() != null) {
			try {
				type = wizard.getMarker().getType();
			} catch (CoreException e) {
				Logger.loggit(e);
			}
		}
		// Defaults to the first button, and takes the stored type only if some button carries it.
		// For example, a stored watch type on a page without a watch area falls back to the first
		// type. At least one area method must have run, or get(0) throws.
		markerType = (String) typeButtons.get(0).getData();
		for (Button button : typeButtons) {
			if (button.getData().equals(type))
				markerType = type;
		}
		// Programmatic setSelection fires no selection event, so each button's state is set here
		// directly.
		for (Button button : typeButtons)
			button.setSelection(button.getData().equals(markerType));

		setControl(composite);
		// update runs after setControl so that the preloaded fields of the chosen type reach the
		// attributes and the completion state is set.
		update();
	}

	private void createTypeButton(String text, String type) {
		Button button = new Button(composite, SWT.RADIO);
		button.setLayoutData(new GridData(SWT.LEFT, SWT.NONE, true, false, 2, 1));
		button.setText(text);
		button.setData(type);
		button.addSelectionListener(typelistener);
		typeButtons.add(button);
	}

	private Combo createVariableCombo() {
		new Label(composite, SWT.NULL).setText(Messages.AbstractBreakpointPage_3);
		Combo combo = new Combo(composite, SWT.BORDER | SWT.DROP_DOWN);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		combo.setItems(variables.toArray(new String[0]));
		combo.addModifyListener(modifylistener);
		return combo;
	}

	/**
	 * Writes the fields of the chosen type to the attributes and shows what the page lacks.
	 */
	private void update() {
		if (markerType == null)
			return;
		if (markerType.equals(CONDITIONAL)) {
			attributes.put("left_variable", cbpVariable.getText().trim()); //$NON-NLS-1$
			// The operator is stored as its index plus one, matching the minus one in
			// createControlFinish.
			attributes.put("operator", operator.getSelectionIndex() + 1); //$NON-NLS-1$
			attributes.put("right_variable", value.getText().trim()); //$NON-NLS-1$
		} else if (markerType.equals(WATCH)) {
			attributes.put("left_variable", watchVariable.getText().trim()); //$NON-NLS-1$
		}

		// The unconditional type writes no fields; it only picks its message.
		String message;
		if (markerType.equals(CONDITIONAL))
			message = getCbpPageMessage();
		else if (markerType.equals(WATCH))
			message = Messages.VariableBreakpointPage_1;
		else
			message = getUbpPageMessage();
		setMessage(message);
		setPageComplete(canFinish());
	}

	/**
	 * A conditional breakpoint needs a variable and a value, and a watch needs a variable. Any
	 * other type, or none, can finish.
	 */
	public boolean canFinish() {
		if (CONDITIONAL.equals(markerType))
			return cbpVariable.getText().trim().length() > 0 && value.getText().trim().length() > 0;
		if (WATCH.equals(markerType))
			return watchVariable.getText().trim().length() > 0;
		return true;
	}

	public String getMarkerType() {
		return markerType;
	}

	public boolean getStopAfter() {
		return stopAfter.getSelection();
	}

	public int getSkipCount() {
		String skip = skipCount.getText().trim();
		// An empty skip count counts as 0.
		return skip.length() == 0 ? 0 : Integer.parseInt(skip);
	}

	public boolean getDropMonitoring() {
		// False when there is no drop monitoring box, which is the case whenever the page is not
		// CICS.
		return dropMonitoring != null && dropMonitoring.getSelection();
	}

}
