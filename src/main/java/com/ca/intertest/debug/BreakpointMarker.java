package com.ca.intertest.debug;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * A breakpoint or monitor marker together with what the host made of it: the breakpoint id the
 * host assigned (0 = none), whether the host accepted it, and the host's error text. One instance
 * is kept per marker by the session or file that owns the marker, so replies find it again.
 */
public class BreakpointMarker {
	static final String cacopyright = "Copyright \u00a9 2017 Example Corp"; //$NON-NLS-1$

	private final IMarker marker;

	/**
	 * Zero means not on the host: the batch queue sends a set only then, and the id is reset for
	 * every new run and every unset.
	 */
	private long breakpointID = 0;

	/**
	 * A new marker counts as valid until the host rejects it.
	 */
	private boolean valid = true;

	private String errorText = null;

	public BreakpointMarker(IMarker marker) {
		this.marker = marker;
	}

	public IMarker getMarker() {
		return marker;
	}

	public IResource getResource() {
		return marker.getResource();
	}

	public boolean exists() {
		// Wrappers outlive deleted markers in the file's cache, so callers filter on this.
		return marker.exists();
	}

	public String getType() throws CoreException {
		return marker.getType();
	}

	public long getBreakpointID() {
		return breakpointID;
	}

	public void setBreakpointID(long breakpointID) {
		this.breakpointID = breakpointID;
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * Marking the breakpoint valid again drops the error text of an earlier rejection.
	 */
	public void setValid(boolean valid) {
		this.valid = valid;
		if (valid) {
			errorText = null;
		}
	}

	/**
	 * @param errorText the host's reason for rejecting the breakpoint
	 */
	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}

	/**
	 * Unlike the overloads with a default, this throws CoreException when the marker no longer
	 * exists.
	 */
	public Object getAttribute(String name) throws CoreException {
		return marker.getAttribute(name);
	}

	public int getAttribute(String name, int defaultValue) {
		return marker.getAttribute(name, defaultValue);
	}

	public String getAttribute(String name, String defaultValue) {
		return marker.getAttribute(name, defaultValue);
	}

	public boolean getAttribute(String name, boolean defaultValue) {
		return marker.getAttribute(name, defaultValue);
	}
}
