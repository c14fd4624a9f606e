/*
 * Lays out the line breakpoint page on the shared breakpoint page base. After the base control it
 * always shows an info area and an unconditional area, then conditional and options areas
 * separated by blank lines, and ends with the base's finish step. The getters give the base this
 * page's own button texts and messages for unconditional and conditional breakpoints.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.common.Messages;

import org.eclipse.swt.widgets.Composite;

public class BreakpointLinePage extends BreakpointAbstractPage implements IBreakpointPage {

	static final String cacopyright = "Copyright \ufffd 2017 CA";

	public BreakpointLinePage(String pageName) {
		super(pageName);
	}

	private final String ubpButtonText = Messages.BreakpointLinePage_0; //$NON-NLS-1$
	private final String ubpPageMessage = Messages.BreakpointLinePage_1; //$NON-NLS-1$

	private final String cbpButtonText = Messages.BreakpointLinePage_2; //$NON-NLS-1$
	private final String cbpPageMessage = Messages.BreakpointLinePage_3; //$NON-NLS-1$

	public void createControl(Composite parent) {

		createPageControl(parent);
		createInfoArea();
		createBlankLine();
		createUnconditionalArea();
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
