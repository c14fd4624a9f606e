package com.ca.intertest.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelectionChangedListener;

/**
 * 
 * Base class for actions that listen to selection changes
 * 
 */
public abstract class ActionSet extends Action implements
		ISelectionChangedListener {
	static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";

}
