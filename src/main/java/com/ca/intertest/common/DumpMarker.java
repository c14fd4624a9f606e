package com.ca.intertest.common;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;

/**
 * Debug dump of markers to the log, written only while the instance preference "logging" is on.
 */
public class DumpMarker {

	private DumpMarker() {
	}

	/**
	 * Logs each marker with its id, type, resource and attributes.
	 */
	public static void dump(IMarker[] markers) throws CoreException {
		// The preference is read on every call, so switching logging on takes effect at once.
		if (!Logger.isLogging())
			return;
		StringBuilder text = new StringBuilder(String.format("%d markers", markers.length)); //$NON-NLS-1$
		for (IMarker marker : markers)
			text.append(String.format("%n%d %s %s %s", marker.getId(), marker.getType(), //$NON-NLS-1$
					marker.getResource().getFullPath(), marker.getAttributes()));
		Logger.loggit(0, text.toString());
	}
}
