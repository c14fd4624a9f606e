/*
 * Builds a message that unsets a breakpoint from an Eclipse resource marker. The program name
 * comes from the marker's resource and the other attributes come from BreakpointMessageFactory.
 * The BreakpointMarker constructor then adds that marker's breakpoint ID. equals defers to the
 * superclass for other objects and returns false for any BreakpointMarker.
 */
package com.ca.intertest.debug;

import com.ca.intertest.common.decorator;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/*
 * Message that unsets a breakpoint.
 */
public class UnsetBreakpointMessage extends com.ca.intertest.tools.UnsetBreakpointMessage {
	
	static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";  //$NON-NLS-1$

	public UnsetBreakpointMessage() {
		super();
	}

	public UnsetBreakpointMessage(IMarker marker) throws CoreException {
		this();

		// Program name from the marker's resource
		IResource res = marker.getResource();
		setProgram(decorator.getShortName(res));
		
		// Set the appropriate attributes from the marker
		BreakpointMessageFactory.setAttributes(this, marker);
		
		// These are set after the factory call, so an unset request carries submessage 0 and no
		// stop-after, whatever the marker's attributes set.
		submessageID = 0;
		setStopAfter(false);
}
	public UnsetBreakpointMessage(BreakpointMarker marker) throws CoreException {
		// This chains to the IMarker constructor first, so the ID is assigned only after the
		// marker attributes are copied.
		this(marker.getMarker());
		breakpointID = marker.getBreakpointID();		// Get ID
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object object) {
		if(!(object instanceof BreakpointMarker)) return super.equals(object);
		BreakpointMarker bpMarker = (BreakpointMarker) object;
		try {
			if (bpMarker.getType().equals("com.ca.intertest.breakpoint.watch")) //$NON-NLS-1$
				return false;

		} catch (CoreException e) {
			return false;
		}
		return false;
	}
}
