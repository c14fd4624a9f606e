package com.ca.intertest.debug;

import com.ca.intertest.common.decorator;
import com.ca.intertest.tools.IUnconditionalBreakpointMessage;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/*
 * Class defining Unconditional Breakpoint.
 */

public class UnconditionalBreakpointMessage extends com.ca.intertest.tools.UnconditionalBreakpointMessage
		implements IUnconditionalBreakpointMessage {

	static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";  //$NON-NLS-1$

	// Creates a new UnconditionalBreakpointMessage instance
	public UnconditionalBreakpointMessage(IMarker marker) throws CoreException {
		this();
		
		// Program name from the marker's resource
		IResource res = marker.getResource();
		setProgram(decorator.getShortName(res));
		
		// Set the appropriate attributes from the marker
		BreakpointMessageFactory.setAttributes(this, marker);

	}

	public UnconditionalBreakpointMessage(BreakpointMarker marker) throws CoreException {
		this(marker.getMarker());
		breakpointID = marker.getBreakpointID();
	}

	public UnconditionalBreakpointMessage() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object object) {
		 // Only BreakpointMarker comparisons are handled here; anything else falls back to the
		 // superclass.
		 if(!(object instanceof BreakpointMarker)) return super.equals(object);
		BreakpointMarker marker = (BreakpointMarker) object;
		try {
			if (!marker.getType().equals("com.ca.intertest.breakpoint.unconditional")) //$NON-NLS-1$
				return false;

			// The subtype must match; then compare the attribute specific to that subtype.
			
			int subtype;
			// A missing sub_type reads as -1, which never equals a submessage ID that got this
			// far, so the result is false.
			subtype = marker.getAttribute("sub_type", -1); //$NON-NLS-1$
			if(subtype != this.getSubmessageID())  return false;
			// Subtype 1 needs no further check; 2 compares the statement number and 3 compares the
			// paragraph label.
			switch(subtype) {
			case 1:	
				
				return true;

			case 2:	
				
				// The default of -2 keeps a marker with no stmtNumber from matching.
				int statement = marker.getAttribute("stmtNumber", -2); //$NON-NLS-1$
				if(statement == this.getStatement()) return true;
				break;
				 				
			case 3:
				
				String para = marker.getAttribute("label", ""); //$NON-NLS-1$ //$NON-NLS-2$
				return (para.equals(this.getParagraph()));

			default:
				return false;
			}
			// Reached only when subtype 2 statements differ.
			return false;
		} catch (CoreException e) {
			return false;
		}
		
	}

}
