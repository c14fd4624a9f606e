/*
 * Lays out the global breakpoint page on the shared breakpoint page base. After the base control
 * it adds an unconditional area only for CICS, then variable, conditional and options areas
 * separated by blank lines, and ends with the base's finish step. The getters give the base this
 * page's button texts and messages for unconditional and conditional breakpoints.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.common.Messages;

import org.eclipse.swt.widgets.Composite;

public class BreakpointGlobalPage extends BreakpointAbstractPage implements IBreakpointPage {

	static final String cacopyright = "Copyright \ufffd 2017 CA";

	public BreakpointGlobalPage(String pageName) {
		super(pageName);
	}

	private final String ubpButtonText = Messages.BreakpointGlobalPage_0; //$NON-NLS-1$
	private final String ubpPageMessage = Messages.BreakpointGlobalPage_1; //$NON-NLS-1$

	private final String cbpButtonText = Messages.BreakpointGlobalPage_2; //$NON-NLS-1$
	private final String cbpPageMessage = Messages.BreakpointGlobalPage_3; //$NON-NLS-1$

	public void createControl(Composite parent) {
		createPageControl(parent);
		// The isCICS flag comes from the base page, so for batch sessions the page opens with the
		// variable area.
		if (isCICS) {
			createUnconditionalArea();
		}
		createBlankLine();
		createVariableArea();
		createBlankLine();
		createConditionalArea();
		createBlankLine();
		createOptionsArea();
		createControlFinish();
	}

	@Override
	public String getCbpButtonText() {
		return cbpButtonText;
	}

	@Override
	public String getUbpButtonText() {
		return ubpButtonText;
	}

	@Override
	public String getCbpPageMessage() {
		return cbpPageMessage;
	}

	@Override
	public String getUbpPageMessage() {
		return ubpPageMessage;
	}

}
