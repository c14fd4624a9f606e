package com.ca.testingtools.common;

/**
 * The product enablement read from the server's configuration (the PINT reply).
 */
public class Cavhconf {

	/**
	 * Both flags are fixed at construction; a reply sets one true only for the value Y.
	 */
	private final boolean pintIntci;
	private final boolean pintIntbt;

	public Cavhconf(boolean pintIntci, boolean pintIntbt) {
		this.pintIntci = pintIntci;
		this.pintIntbt = pintIntbt;
	}

	/** @return true if debugging under CICS is enabled */
	public boolean isPintIntci() {
		return pintIntci;
	}

	/** @return true if batch debugging is enabled */
	public boolean isPintIntbt() {
		return pintIntbt;
	}
}
