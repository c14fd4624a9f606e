/*
 * Edits a conditional breakpoint through the inherited attributes map using three keys:
 * left_variable, operator and right_variable. setOptions builds the variable, operator and value
 * widgets. preLoad then fills them from the map, and performFinish writes them back along with the
 * global flag, sub_type and marker message. Every method after setOptions uses its widgets, so
 * setOptions has to run first. The title and description are chosen by wizard.isGlobal().
 */
package com.ca.intertest.wizards;

import com.ca.intertest.common.IConstants;
import com.ca.intertest.common.Messages;
import com.ca.intertest.debug.ConditionalBreakpointMessage;
import com.ca.intertest.tools.BreakpointMessage;

import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Breakpoint that stops when "variable operator value" is true: at its statement, or in a global
 * wizard anywhere in the program.
 */
public class ConditionalBreakpointPage extends AbstractBreakpointPage {

	static final String cacopyright = "Copyright \ufffd 2017 Example Corp"; //$NON-NLS-1$

	Combo variable;
	Combo operator;
	Text value;

	public ConditionalBreakpointPage(AbstractBreakpointWizard wizard) {
		super(wizard, "Conditional", "com.ca.intertest.breakpoint.conditional"); //$NON-NLS-1$ //$NON-NLS-2$
		setTitle(wizard.isGlobal() ? Messages.BreakpointGlobalPage_2 : Messages.BreakpointLinePage_2);
		setDescription(wizard.isGlobal() ? Messages.BreakpointGlobalPage_3 : Messages.BreakpointLinePage_3);
	}

	@Override
	protected void setOptions(Composite parent) {
		Composite condition = new Composite(parent, SWT.NONE);
		condition.setLayout(new GridLayout(2, false));
		condition.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

		Label label = new Label(condition, SWT.NULL);
		label.setText(Messages.AbstractBreakpointPage_3);
		// The variable combo is not read-only, so the user can type a name that is not among the
		// wizard's variable names.
		variable = new Combo(condition, SWT.BORDER | SWT.DROP_DOWN);
		variable.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		variable.setItems(wizard.getVariableNames().toArray(new String[0]));
		// Only the variable and value fields notify modifylistener. The operator combo always has
		// a selection, and isPageComplete never checks it.
		variable.addModifyListener(modifylistener);

		label = new Label(condition, SWT.NULL);
		label.setText(Messages.ConditionalBreakpointPage_0);
		// The operator attribute is the index into OPERATOR_TEXTS plus 1.
		operator = new Combo(condition, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		operator.setItems(IConstants.OPERATOR_TEXTS);
		// The first operator is the default, which is stored as 1.
		operator.select(0);

		label = new Label(condition, SWT.NULL);
		label.setText(Messages.ConditionalBreakpointPage_1);
		value = new Text(condition, SWT.BORDER | SWT.SINGLE);
		value.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		value.addModifyListener(modifylistener);
	}

	@Override
	public void preLoad() {
		Object left = attributes.get("left_variable"); //$NON-NLS-1$
		if (left != null)
			variable.setText(left.toString());
		Object oper = attributes.get("operator"); //$NON-NLS-1$
		// Only an Integer value is restored. A stored 3 selects index 2, and a stored 0 gives
		// index -1, which SWT's Combo.select ignores, so the first operator stays selected.
		if (oper instanceof Integer)
			operator.select((Integer) oper - 1);
		Object right = attributes.get("right_variable"); //$NON-NLS-1$
		if (right != null)
			value.setText(right.toString());
		// The inherited options load after the three condition fields.
		preLoadOptions();
	}

	/**
	 * The condition with global and sub type 4 when global, else sub type 2.
	 */
	@Override
	public BreakpointMessage performFinish() {
		attributes.put("left_variable", variable.getText().trim()); //$NON-NLS-1$
		// The stored value is the index plus one, so the first operator is saved as 1. preLoad
		// subtracts 1 when it reads the value back.
		attributes.put("operator", operator.getSelectionIndex() + 1); //$NON-NLS-1$
		attributes.put("right_variable", value.getText().trim()); //$NON-NLS-1$
		attributes.put("global", wizard.isGlobal()); //$NON-NLS-1$
		// Sub type 4 marks a global condition and 2 marks one at a statement.
		attributes.put("sub_type", wizard.isGlobal() ? 4 : 2); //$NON-NLS-1$
		attributes.put(IMarker.MESSAGE, getMarkerMessage(Messages.BreakpointProperties_conditional_bp));
		return new ConditionalBreakpointMessage();
	}

	/**
	 * A conditional CICS breakpoint is new when its statement has none yet.
	 */
	@Override
	public boolean isNewBP() {
		// Only a CICSLineBreakpointWizard can report a new breakpoint; any other wizard gets
		// false.
		return wizard instanceof CICSLineBreakpointWizard && !((CICSLineBreakpointWizard) wizard).isCbpExists();
	}

	/**
	 * Complete once the variable and the value are given.
	 */
	@Override
	public boolean isPageComplete() {
		String msg = null;
		// The variable is checked first, so when both fields are empty its message is the one
		// shown. A null message clears the page's message line.
		if (variable.getText().trim().length() == 0)
			msg = Messages.AbstractBreakpointPage_4;
		else if (value.getText().trim().length() == 0)
			msg = Messages.ConditionalBreakpointPage_2;
		setMessage(msg);
		return msg == null;
	}

}
