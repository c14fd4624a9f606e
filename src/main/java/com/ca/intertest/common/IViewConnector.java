package com.ca.intertest.common;

import com.ca.intertest.debug.debugSession;

/**
 * A view registered with {@link com.ca.intertest.debug.Debug#addItemToViewsList(IViewConnector)}
 * that is refreshed for a session.
 */
public interface IViewConnector {

	/**
	 * Reloads what the view shows for the given session.
	 */
	void refresh(debugSession session);
}
