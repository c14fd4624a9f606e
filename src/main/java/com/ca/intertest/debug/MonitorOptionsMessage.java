/*
 * Builds a monitor-options message from a monitor marker. The file type and program name come from
 * the debug file that the marker's resource maps to. The option, the two parameters and the
 * enabled flag come from marker attributes, and the marker is kept as the message object.
 */
package com.ca.intertest.debug;

import com.ca.intertest.common.Logger;
import com.ca.intertest.tools.ITException;

public class MonitorOptionsMessage extends com.ca.intertest.tools.MonitorOptionsMessage {
	static final String	cacopyright = "Copyright \ufffd 2017 Example Corp";

	public MonitorOptionsMessage() {
		super(true);
	}

	/**
	 * @param marker the monitor option marker
	 */
	public MonitorOptionsMessage(BreakpointMarker marker) {
		this();
		
		Debug debug	= Debug.getInstance();
		debugFile	debugitem	= (debugFile)debug.getResource(marker.getResource());
		setFiletype(debugitem.getFiletype());
		int option	= marker.getAttribute("monitor_option", -1);
		String parameter1	= marker.getAttribute("monitor_option_parm1", "");
		String parameter2	= marker.getAttribute("monitor_option_parm2", null);
		setParameter1(parameter1);
		setParameter2(parameter2);
		setProgram(debugitem.getName());
		setEnabled(marker.getAttribute("BREAKPOINT_ENABLED", true));
		try {
			// A rejected option is logged, and the message is still built.
			setSubmessageID(option); 
		} catch (ITException ex) {
			Logger.loggit(ex);
		}
		setObject(marker);
	}
	
}
