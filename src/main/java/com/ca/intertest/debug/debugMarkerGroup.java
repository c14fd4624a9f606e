package com.ca.intertest.debug;

import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.tools.ITException;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * The request breaks a session or a file offers as checkboxes: the break on program entry
 * (IDebug.ENTRY_RBP) and the break on CALL. Each is backed by a
 * "com.ca.intertest.breakpoint.rbp" marker on the resource with the attributes cmd and
 * BREAKPOINT_ENABLED, created when the break is first switched on.
 */
public class debugMarkerGroup {
	static final String cacopyright = "Copyright \u00a9 2017 Example Corp"; //$NON-NLS-1$

	/**
	 * The command id stored in a marker's cmd attribute. find tells the two breaks apart only by
	 * this value, so it must differ from IDebug.ENTRY_RBP.
	 */
	static final short CALL_RBP = 64;

	private static final String RBP = "com.ca.intertest.breakpoint.rbp"; //$NON-NLS-1$

	/**
	 * One request break: its marker (null until created), the state read from the marker and the
	 * state wanted by the user.
	 */
	private class debugMarker implements IDebugMarker {
		private final int command;
		private final String text;
		private IMarker marker;
		private final boolean original;
		private boolean enabled;
		private boolean changed = false;

		debugMarker(int command, String text, IMarker marker) {
			this.command = command;
			this.text = text;
			this.marker = marker;
			// A break with no marker yet, or whose marker lacks the attribute, loads as off.
			original = marker != null && marker.getAttribute("BREAKPOINT_ENABLED", false); //$NON-NLS-1$
			enabled = original;
		}

		@Override
		public int getCommandID() {
			return command;
		}

		@Override
		public boolean isEnabled() {
			return enabled;
		}

		@Override
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	private final IDebug item;

	private final debugMarker[] markers;

	private debugMarkerGroup(IDebug item, IMarker[] rbps) {
		this.item = item;
		// Entry comes first and CALL second. getChildren hands out this array itself, so this is
		// also the order callers see.
		markers = new debugMarker[] { new debugMarker(IDebug.ENTRY_RBP, "program entry", find(rbps, IDebug.ENTRY_RBP)), //$NON-NLS-1$
				new debugMarker(CALL_RBP, "CALL", find(rbps, CALL_RBP)) }; //$NON-NLS-1$
	}

	/**
	 * Returns the first marker that still exists and has this cmd, or null if there is none. A
	 * marker without cmd reads as 0 and never matches a nonzero command.
	 */
	private static IMarker find(IMarker[] rbps, int command) {
		for (IMarker marker : rbps) {
			if (marker.exists() && marker.getAttribute("cmd", 0) == command) { //$NON-NLS-1$
				return marker;
			}
		}
		return null;
	}

	/**
	 * Reads the request break markers of a session (on its project) or of a file.
	 */
	public static debugMarkerGroup LoadMarkers(IDebug item) throws ITException {
		try {
			// Only markers of exactly this type on the resource itself are read, not subtypes or
			// child resources.
			return new debugMarkerGroup(item, item.getResource().findMarkers(RBP, false, IResource.DEPTH_ZERO));
		} catch (CoreException e) {
			throw new ITException(e);
		}
	}

	/**
	 * This is the internal array, so setEnabled on its elements changes what save writes.
	 */
	public IDebugMarker[] getChildren() {
		return markers;
	}

	/**
	 * The CALL break exists for COBOL II (language 32) programs only, so on any other program it is
	 * switched off.
	 */
	public void cleanEnable() {
		// Only files are checked, and a session is left as it is. Only enabled is cleared, so call
		// this before checkChanged for the change to be saved.
		if (item instanceof debugFile && ((debugFile) item).getLanguage() != 32) {
			for (debugMarker marker : markers) {
				if (marker.command == CALL_RBP) {
					marker.enabled = false;
				}
			}
		}
	}

	/**
	 * Notes which breaks the user changed since they were loaded.
	 */
	public void checkChanged() {
		for (debugMarker marker : markers) {
			// Compared with the loaded state, so switching a break off and on again counts as no
			// change.
			marker.changed = marker.enabled != marker.original;
		}
	}

	/**
	 * Writes the changed breaks to their markers, creating a marker for a break switched on the
	 * first time. The marker change reaches the host through the session's breakpoint queue.
	 */
	public void save() {
		for (debugMarker marker : markers) {
			if (!marker.changed) {
				continue;
			}
			try {
				// Without a marker, a break switched off needs nothing written, because a missing
				// marker already reads as off.
				if (marker.marker != null && marker.marker.exists()) {
					marker.marker.setAttribute("BREAKPOINT_ENABLED", marker.enabled); //$NON-NLS-1$
				} else if (marker.enabled) {
					// created with its attributes at once, so the added marker already names its command
					Map<String, Object> attributes = new HashMap<String, Object>();
					attributes.put("cmd", Integer.valueOf(marker.command)); //$NON-NLS-1$
					attributes.put(IMarker.MESSAGE, String.format(Messages.BatchConfigPage_3, marker.text));
					attributes.put("BREAKPOINT_ENABLED", Boolean.TRUE); //$NON-NLS-1$
					marker.marker = item.getResource().createMarker(RBP, attributes);
				}
				// Cleared only after a successful write. A failed write is logged and retried on
				// the next save.
				marker.changed = false;
			} catch (CoreException e) {
				Logger.loggit(e);
			}
		}
	}
}
