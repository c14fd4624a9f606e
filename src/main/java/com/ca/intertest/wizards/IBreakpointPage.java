package com.ca.intertest.wizards;

import java.util.Map;

/**
 * The page of BreakpointWizard: one page that offers every breakpoint type of a line or of the
 * whole program.
 */
public interface IBreakpointPage {

	/**
	 * Give the page the attribute map it loads from and writes the breakpoint settings to.
	 */
	void setAttributes(Map<String, Object> attributes);

	boolean canFinish();

	/**
	 * @return the marker type of the chosen breakpoint type
	 */
	String getMarkerType();

	boolean getStopAfter();

	int getSkipCount();

	boolean getDropMonitoring();

	/**
	 * The Cbp and Ubp choices each have a button text and a page message, so an implementation
	 * supplies all four.
	 */
	String getCbpButtonText();

	String getUbpButtonText();

	String getCbpPageMessage();

	String getUbpPageMessage();

}
