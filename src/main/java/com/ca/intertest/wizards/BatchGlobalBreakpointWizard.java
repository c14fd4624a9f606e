package com.ca.intertest.wizards;

import com.ca.intertest.ui.lister.ListerEditor;

public class BatchGlobalBreakpointWizard extends AbstractBreakpointWizard {

	static final String cacopyright = "Copyright \ufffd 2017 CA";

	public BatchGlobalBreakpointWizard(ListerEditor editor, Object markerOrAttributes) {
		super(editor, markerOrAttributes);
		// Global batch breakpoints offer variable, conditional and all paragraphs pages; they have
		// no unconditional page.
		setGlobal(true);

		setBreakpointpages(new AbstractBreakpointPage[] { new VariableBreakpointPage(this),
				new ConditionalBreakpointPage(this), new ParagraphsBreakpointPage(this) });

	}

}
