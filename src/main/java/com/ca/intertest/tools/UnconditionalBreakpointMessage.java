package com.ca.intertest.tools;

/**
 * Request id 1: an unconditional breakpoint; sub-type 1 all paragraphs, 2 statement, 3 paragraph.
 */
public class UnconditionalBreakpointMessage extends BreakpointMessage {

	/**
	 * Only the request id is fixed here; all other fields are BreakpointMessage's.
	 */
	public UnconditionalBreakpointMessage() {
		super(1);
	}
}
