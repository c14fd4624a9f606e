package com.ca.intertest.debug;

/**
 * One request break of a debugMarkerGroup (the break on program entry or on CALL), shown as a
 * checkbox; toString() is its display text.
 */
public interface IDebugMarker {
	static final String cacopyright = "Copyright \u00a9 2017 Example Corp"; //$NON-NLS-1$

	/**
	 * @return the request command of the break (IDebug.ENTRY_RBP, 64 for CALL)
	 */
	public int getCommandID();

	/**
	 * The wanted state, which can differ from the marker until debugMarkerGroup.save() runs.
	 */
	public boolean isEnabled();

	/**
	 * Changes the wanted state only; debugMarkerGroup.save() writes it to the marker.
	 */
	public void setEnabled(boolean enabled);
}
