/*
 * Builds a variable-breakpoint message from an Eclipse resource marker. The program name comes
 * from the marker's resource and the other attributes come from BreakpointMessageFactory. The
 * BreakpointMarker constructor chains to the IMarker one and then records the marker's breakpoint
 * ID. equals defers to the superclass for anything that is not a BreakpointMarker. For a
 * BreakpointMarker it returns false, including a watch-type marker and one whose type lookup
 * throws CoreException.
 */
package com.ca.intertest.debug;

import com.ca.intertest.common.decorator;
import com.ca.intertest.tools.IVariableBreakpointMessage;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/*
 * Class defining Variable Breakpoint.
 */

public class VariableBreakpointMessage extends com.ca.intertest.tools.VariableBreakpointMessage
		implements IVariableBreakpointMessage {
	
	static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";  //$NON-NLS-1$

	/**
	 * The breakpoint ID is set here, after the chained constructor has copied the marker's
	 * attributes.
	 */
	public VariableBreakpointMessage(BreakpointMarker marker) throws CoreException {
		this(marker.getMarker());
		breakpointID = marker.getBreakpointID();
	}
	public VariableBreakpointMessage(IMarker marker) throws CoreException {
		this();
		
		// Program name from the marker's resource
		IResource res = marker.getResource();
		setProgram(decorator.getShortName(res));
		
		// Set the appropriate attributes from the marker
		BreakpointMessageFactory.setAttributes(this, marker);

	}

	public VariableBreakpointMessage() {
		super();
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object object) {
		 if(!(object instanceof BreakpointMarker)) return super.equals(object);
		BreakpointMarker marker = (BreakpointMarker) object;
		try {
			if (marker.getType().equals("com.ca.intertest.breakpoint.watch")) //$NON-NLS-1$
				return false;

			
		} catch (CoreException e) {
			return false;
		}
		return false;
	}


}
