/*
 * Builds a request-breakpoint message from a marker. The cmd attribute becomes the single RBP code
 * and BREAKPOINT_ENABLED becomes the enabled flag. The RBP type depends on whether the session is
 * CICS, and a program name is set only when the marker belongs to a file rather than to the
 * session.
 */
package com.ca.intertest.debug;

import com.ca.intertest.common.Messages;
import com.ca.intertest.tools.FileType;
import com.ca.intertest.tools.ITException;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;

public class RequestBreakpointMessage extends com.ca.intertest.tools.RequestBreakpointMessage
{
	static final String	cacopyright = "Copyright \ufffd 2017 Example Corp";

    
    /**
     * Create a message from a request breakpoint marker
     * @param marker
     * @throws ITException
     */
	public RequestBreakpointMessage(IMarker marker)
		throws ITException {
		this();
		short commandID	= (short)marker.getAttribute("cmd", 0);
		// A missing or zero cmd attribute is rejected with ITException.
		if (commandID == 0) {
			throw new ITException(Messages.RequestBreakpointMessage_0);
		}
		
		IResource	res	= marker.getResource();
		
		IDebug debugitem	= Debug.getInstance().getResource(res);
		debugSession session	= debugitem.getSession();
		
		if (session.isCICS()) {
			// Only bits 0x88 of rbp_type are kept, and TERMID files add 0x40 while TRANID files
			// add 0x20; for example, a stored 0x8F on a TERMID file gives 0xC8.
			byte type	= (byte)(marker.getAttribute("rbp_type", 0) & 0x88);
			
			debugFile file	= session.getFile(res);
            switch (file.getFiletype()) {
            case TERMID:
                type		|= 0x40;
                break;

            case TRANID:
                type		|= 0x20;
                break;

            default:
                break;
            }
			setRbp_type(type);
		} else {
			setRbp_type(8);
		}

		setRbp_codes(new short[] {commandID});
		
		enabled		= marker.getAttribute("BREAKPOINT_ENABLED", false);

		if (!debugitem.equals(session)) {		// a file
			setProgram(debugitem.getName());
		}
	}

	public RequestBreakpointMessage() {
		super();
	}

	/**
	 * Construct an instance with an ID
	 * @param sequenceno
	 */
	public RequestBreakpointMessage(long sequenceno) {
		super(sequenceno);
	}

	

	public boolean equals(Object obj) {
		return super.equals(obj);
	}

}
