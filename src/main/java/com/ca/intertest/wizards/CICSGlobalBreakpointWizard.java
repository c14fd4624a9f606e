/*
 * Configures the shared breakpoint wizard for global breakpoints by setting the global flag and
 * then installing its three pages, with the variable page first.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.ui.lister.ListerEditor;

public class CICSGlobalBreakpointWizard extends AbstractBreakpointWizard {

	@SuppressWarnings("unused")
	static final String cacopyright = "Copyright \ufffd 2017 CA"; //$NON-NLS-1$

	/**
	 * Global breakpoints offer variable, conditional and all paragraphs pages.
	 */
	public CICSGlobalBreakpointWizard(ListerEditor lister, Object markerOrAttributes) {
		super(lister, markerOrAttributes);
		setGlobal(true);
		setBreakpointpages(new AbstractBreakpointPage[]{
				new VariableBreakpointPage(this),
				new ConditionalBreakpointPage(this), new ParagraphsBreakpointPage(this)});
	}

}
