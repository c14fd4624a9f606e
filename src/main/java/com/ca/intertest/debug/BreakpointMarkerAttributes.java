package com.ca.intertest.debug;

import java.util.HashMap;
import java.util.Map;

/**
 * Default attributes of a new breakpoint marker.
 */
public final class BreakpointMarkerAttributes {
	static final String cacopyright = "Copyright \u00a9 2017 Example Corp"; //$NON-NLS-1$

	private BreakpointMarkerAttributes() {
	}

	/**
	 * @return a new, mutable map: enabled, no stop after the statement, no skip count
	 */
	public static Map<String, Object> getBaseAttributes() {
		// A new map on every call, so a caller may change it without affecting other breakpoints.
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("BREAKPOINT_ENABLED", Boolean.TRUE); //$NON-NLS-1$
		attributes.put("stop_after", Boolean.FALSE); //$NON-NLS-1$
		attributes.put("skip_count", Integer.valueOf(0)); //$NON-NLS-1$
		return attributes;
	}
}
