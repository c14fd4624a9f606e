/*
 * Builds a watch breakpoint on one variable. setOptions adds a label and an editable drop-down
 * filled with the wizard's variable names. preLoad copies any stored left_variable into it.
 * performFinish writes the trimmed name, sub type 0 and the marker message into the inherited
 * attributes map, then returns the message object. isPageComplete accepts the page only when the
 * name is not blank. The combo is created in setOptions, so preLoad, performFinish and
 * isPageComplete need setOptions to have run first.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.common.Messages;
import com.ca.intertest.debug.VariableBreakpointMessage;
import com.ca.intertest.tools.BreakpointMessage;

import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Watch: stops when the value of a variable changes.
 */
public class VariableBreakpointPage extends AbstractBreakpointPage {

	static final String cacopyright = "Copyright \ufffd 2017 Example Corp"; //$NON-NLS-1$

	Combo variable;

	public VariableBreakpointPage(AbstractBreakpointWizard wizard) {
		super(wizard, "Variable", "com.ca.intertest.breakpoint.watch"); //$NON-NLS-1$ //$NON-NLS-2$
		setTitle(Messages.VariableBreakpointPage_0);
		setDescription(Messages.VariableBreakpointPage_1);
	}

	@Override
	protected void setOptions(Composite parent) {
		Composite watch = new Composite(parent, SWT.NONE);
		watch.setLayout(new GridLayout(2, false));
		watch.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

		Label label = new Label(watch, SWT.NULL);
		label.setText(Messages.AbstractBreakpointPage_3);
		// Without SWT.READ_ONLY the user may also type a name that is not in the list.
		variable = new Combo(watch, SWT.BORDER | SWT.DROP_DOWN);
		variable.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		variable.setItems(wizard.getVariableNames().toArray(new String[0]));
		// Each keystroke notifies the inherited listener, so page completion is checked again.
		variable.addModifyListener(modifylistener);
	}

	@Override
	public void preLoad() {
		Object left = attributes.get("left_variable"); //$NON-NLS-1$
		if (left != null)
			variable.setText(left.toString());
		preLoadOptions();
	}

	/**
	 * The watched variable with sub type 0.
	 */
	@Override
	public BreakpointMessage performFinish() {
		// Trimmed so the stored name matches what isPageComplete tested.
		attributes.put("left_variable", variable.getText().trim()); //$NON-NLS-1$
		attributes.put("sub_type", 0); //$NON-NLS-1$
		attributes.put(IMarker.MESSAGE, getMarkerMessage(Messages.BreakpointProperties_variable_bp));
		return new VariableBreakpointMessage();
	}

	/**
	 * Complete once a variable is given.
	 */
	@Override
	public boolean isPageComplete() {
		// Blank text counts as empty, so "   " gives false and shows the hint.
		boolean ok = variable.getText().trim().length() > 0;
		setMessage(ok ? null : Messages.AbstractBreakpointPage_4);
		return ok;
	}

}
