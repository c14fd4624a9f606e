package com.ca.intertest.ui.actions;

import com.ca.intertest.ui.views.data.RegisterViewPageBook;

import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

/**
 * 
 * Base class upon which all "Registers" menu and toolbar actions are created
 * from
 * 
 */
public abstract class AbstractRegistersAction implements IViewActionDelegate {
	static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";

	protected RegisterViewPageBook pagebook;

	public void init(IViewPart view) {
		// Throws ClassCastException if the view is not a RegisterViewPageBook.
		pagebook = (RegisterViewPageBook) view;
	}

}
