package com.ca.intertest.debug;

import com.ca.intertest.common.decorator;
import com.ca.intertest.tools.IConditionalBreakpointMessage;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * This class sets up Conditional Breakpoint request with the debugger
 */
public class ConditionalBreakpointMessage extends com.ca.intertest.tools.ConditionalBreakpointMessage
		implements IConditionalBreakpointMessage {
	static final String cacopyright = "Copyright \ufffd 2017 Example Corp"; //$NON-NLS-1$

	/**
	 * Class constructor creates an instance of the breakpoint message class
	 */
	public ConditionalBreakpointMessage(IMarker marker) throws CoreException {
		this();
		IResource res = marker.getResource();
		setProgram(decorator.getShortName(res));
		BreakpointMessageFactory.setAttributes(this, marker);
		// The CICS marker attribute is copied so the request is flagged for CICS.
		this.setIsCICS(marker.getAttribute("CICS"));
	}

	/**
	 * Class constructor creates an instance of the breakpoint message class
	 * 
	 * @param marker
	 *            instance of BreakpointMarker
	 */
	public ConditionalBreakpointMessage(BreakpointMarker marker) throws CoreException {
		this(marker.getMarker());
		// Copying the marker's id lets a later unset or duplicate check refer to the server-side
		// breakpoint.
		this.breakpointID = marker.getBreakpointID();
	}

	public ConditionalBreakpointMessage() {
	}

	/**
	 * This checks for duplicate conditional breakpoints
	 * 
	 * @param object
	 *            BreakpointMarker or object to compare
	 * @return true or false
	 */
	@Override
	public boolean equals(Object object) {
		boolean rc = false;
		if (object instanceof BreakpointMarker) {
			BreakpointMarker marker = (BreakpointMarker) object;
			try {
				// Only conditional breakpoint markers can compare equal here.
				if (!marker.getType().equals("com.ca.intertest.breakpoint.conditional"))
					return false;
				// A missing sub_type defaults to -1, and a missing stmtNumber to -2, so an absent
				// attribute never matches a real submessage or statement.
				int subtype = marker.getAttribute("sub_type", -1); //$NON-NLS-1$
				if (subtype != this.getSubmessageID())
					return false;
				switch (subtype) {
				case 2:
					int statement = marker.getAttribute("stmtNumber", -2); //$NON-NLS-1$
					if (statement == this.getStatement())
						rc = true;
					break;
				// Submessage 1 never counts as a duplicate, and subtypes other than 1 and 2 also
				// return false.
				case 1:
					rc = false;
					break;
				}

			} catch (CoreException e) {
				rc = false;
			}
		} else {
			// Anything other than a BreakpointMarker falls back to the inherited comparison.
			rc = super.equals(object);
		}
		return rc;
	}
}
