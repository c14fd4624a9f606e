/*
 * Wizard that adds no pages beyond the base wizard and whose performFinish always returns false,
 * so Finish never completes it.
 */
package com.ca.intertest.wizards;

import org.eclipse.jface.wizard.Wizard;

public class CICSExpressionWizard extends Wizard {

	@SuppressWarnings("unused")
	static final String cacopyright = "Copyright \ufffd 2017 CA"; //$NON-NLS-1$

	@Override
	public boolean performFinish() {
		return false;
	}
	
	@Override
	public void addPages(){
		
		super.addPages();
		
	}

}
