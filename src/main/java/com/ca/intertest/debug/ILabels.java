/*
 * Lets a labelled debug item report its type as an int.
 */
package com.ca.intertest.debug;

public interface ILabels {
	static final String	cacopyright = "Copyright \ufffd 2017 Example Corp";

	public int getType();
}
