package com.ca.intertest.debug;

/**
 * Receives the debug events of a session or a debugged file: the requests (CVMI) sent to the host
 * and the replies and traps (CVMO) received from it.
 */
public interface IDebugListener {
	static final String cacopyright = "Copyright \u00a9 2017 Example Corp"; //$NON-NLS-1$

	/**
	 * Called for every event fired by the node this listener is registered with.
	 * 
	 * @param event
	 *            the event; its source is usually a CVMI or a CVMO
	 */
	public void debugEventOccured(debugEvent event);
}
