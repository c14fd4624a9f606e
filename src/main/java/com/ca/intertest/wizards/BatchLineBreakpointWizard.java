/*
 * Builds the wizard for a batch line breakpoint with two pages, unconditional then conditional,
 * and does not call setGlobal as the global batch wizard does.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.ui.lister.ListerEditor;

public class BatchLineBreakpointWizard extends AbstractBreakpointWizard {

	static final String cacopyright = "Copyright \ufffd 2017 CA";

	public BatchLineBreakpointWizard(ListerEditor editor, Object markerOrAttributes) {
		super(editor, markerOrAttributes);

		setBreakpointpages(new AbstractBreakpointPage[] { new UnconditionalBreakpointPage(this),
				new ConditionalBreakpointPage(this) });

	}

}
