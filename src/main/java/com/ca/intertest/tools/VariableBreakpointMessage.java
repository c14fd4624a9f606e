package com.ca.intertest.tools;

/**
 * Request id 3: a watch breakpoint on a variable change (sub-type 0).
 */
public class VariableBreakpointMessage extends BreakpointMessage {

	/**
	 * Only the request id is fixed here; all other fields are BreakpointMessage's.
	 */
	public VariableBreakpointMessage() {
		super(3);
	}
}
