package com.ca.intertest.common;

/**
 * Constants shared by the plug-in.
 */
public interface IConstants {

	/** the line separator used inside message texts */
	String LINEFEED = System.lineSeparator();

	/**
	 * The texts of the comparison operators of a conditional breakpoint, indexed by the marker
	 * attribute "operator" minus 1; the first two characters are the operator's short form.
	 */
	String[] OPERATOR_TEXTS = {
			"EQ (equal)", //$NON-NLS-1$
			"NE (not equal)", //$NON-NLS-1$
			"GT (greater than)", //$NON-NLS-1$
			"LT (less than)", //$NON-NLS-1$
			"GE (greater than or equal)", //$NON-NLS-1$
			"LE (less than or equal)" }; //$NON-NLS-1$
}
