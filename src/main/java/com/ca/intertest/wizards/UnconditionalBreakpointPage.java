package com.ca.intertest.wizards;

import com.ca.intertest.common.Messages;
import com.ca.intertest.debug.UnconditionalBreakpointMessage;
import com.ca.intertest.tools.BreakpointMessage;

import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.widgets.Composite;

/**
 * Breakpoint that stops every time: at its statement, or in a global wizard at every section.
 */
public class UnconditionalBreakpointPage extends AbstractBreakpointPage {

	static final String cacopyright = "Copyright \ufffd 2017 Example Corp"; //$NON-NLS-1$

	public UnconditionalBreakpointPage(AbstractBreakpointWizard wizard) {
		super(wizard, "Unconditional", "com.ca.intertest.breakpoint.unconditional"); //$NON-NLS-1$ //$NON-NLS-2$
		// A global wizard gets the section-wide title and description, and a line wizard gets the
		// statement ones.
		setTitle(wizard.isGlobal() ? Messages.BreakpointGlobalPage_0 : Messages.BreakpointLinePage_0);
		setDescription(wizard.isGlobal() ? Messages.BreakpointGlobalPage_1 : Messages.BreakpointLinePage_1);
	}

	@Override
	public void preLoad() {
		preLoadOptions();
	}

	/**
	 * All sections with sub type 1 when global, else the statement with sub type 2.
	 */
	@Override
	public BreakpointMessage performFinish() {
		// all_sections and sub_type always agree: 1 goes with all sections, 2 with a single
		// statement.
		attributes.put("all_sections", wizard.isGlobal()); //$NON-NLS-1$
		attributes.put("sub_type", wizard.isGlobal() ? 1 : 2); //$NON-NLS-1$
		attributes.put(IMarker.MESSAGE, getMarkerMessage(Messages.BreakpointProperties_unconditional_bp));
		return new UnconditionalBreakpointMessage();
	}

	/**
	 * A CICS statement may hold an unconditional and a conditional breakpoint, so an
	 * unconditional one is new when the statement has none yet.
	 */
	@Override
	public boolean isNewBP() {
		// Only a CICS line wizard with no unconditional breakpoint yet counts as new; any other
		// wizard never does.
		return wizard instanceof CICSLineBreakpointWizard && !((CICSLineBreakpointWizard) wizard).isUbpExists();
	}

	@Override
	protected void setOptions(Composite parent) {
	}

}
