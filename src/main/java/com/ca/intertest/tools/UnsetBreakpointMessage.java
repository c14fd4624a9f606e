package com.ca.intertest.tools;

/**
 * Request id 5: removes the host breakpoint or monitor option with breakpointID.
 */
public class UnsetBreakpointMessage extends BreakpointMessage {

	/**
	 * Only the request id is fixed here; all other fields are BreakpointMessage's.
	 */
	public UnsetBreakpointMessage() {
		super(5);
	}
}
