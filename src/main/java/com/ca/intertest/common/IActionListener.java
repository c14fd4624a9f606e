package com.ca.intertest.common;

/**
 * Listener told by {@link com.ca.intertest.debug.Debug#notifyBreakpointActionperformed()} that the
 * break position has been shown again.
 */
public interface IActionListener {

	/**
	 * Called once per notification; no break details are passed.
	 */
	void actionPerformed();
}
