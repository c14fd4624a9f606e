/*
 * Line breakpoint wizard that offers an unconditional page and a conditional page. At construction
 * it records whether enabled breakpoints of each of those kinds already exist at the current
 * statement.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.common.Logger;
import com.ca.intertest.ui.lister.ListerEditor;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;

public class CICSLineBreakpointWizard extends AbstractBreakpointWizard {

	@SuppressWarnings("unused")
	static final String cacopyright = "Copyright \ufffd 2017 CA"; //$NON-NLS-1$

	private boolean cbpExists = false;
	private boolean ubpExists = false;

	public CICSLineBreakpointWizard(ListerEditor lister, Object markerOrAttributes) {
		super(lister, markerOrAttributes);
		setBreakpointpages(new AbstractBreakpointPage[] { new UnconditionalBreakpointPage(
			this), new ConditionalBreakpointPage(this) });
		// Runs after the pages are set, and reads the markers the base wizard has already
		// gathered.
		setMarkersExist();
	}

	// Check whether enabled conditional or unconditional breakpoints exist at this statement
	private void setMarkersExist() {
		IMarker[] markers = getMarkers();
		for (IMarker mrkr : markers) {
			try {
				// Check marker is 'enabled'
				Boolean enabled = (Boolean) mrkr.getAttribute("BREAKPOINT_ENABLED"); //$NON-NLS-1$
				// A marker without a statement number reads as 0 here instead of failing.
				Integer mrkrStmt = mrkr.getAttribute(
					"stmtNumber", 0); //$NON-NLS-1$
				// Only enabled markers at the current statement count; a marker of any other type
				// leaves both flags unchanged.
				if (enabled && mrkrStmt.equals(stmtNumber)) {
					String type = mrkr.getType();
					if(type.equals("com.ca.intertest.breakpoint.conditional")){cbpExists = true;} //$NON-NLS-1$
					else if(type.equals("com.ca.intertest.breakpoint.unconditional")){ubpExists = true;} //$NON-NLS-1$
				}
			} catch (CoreException e) {
				Logger.loggit(e);
			}
		}
	}

	public final boolean isCbpExists() {
		return cbpExists;
	}

	public final boolean isUbpExists() {
		return ubpExists;
	}

}
