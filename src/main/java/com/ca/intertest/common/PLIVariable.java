package com.ca.intertest.common;

import com.ca.intertest.tools.ITException;

import org.w3c.dom.Element;

/**
 * A variable of a PL/I program; the pointers offered for a based variable are chosen among these.
 */
public abstract class PLIVariable extends Variable {

	/**
	 * Adds nothing to construction. The element is read by Variable.
	 */
	public PLIVariable(Element element) throws ITException {
		super(element);
	}
}
