package com.ca.intertest.tools;

/**
 * Monitors the CSects of a composite load module (id 23); same fields as the reply.
 */
public class GetCompositeMessage extends CompositeListMessage {

	/**
	 * Same layout as CompositeListMessage; only id 23 tells this request apart from the reply.
	 */
	public GetCompositeMessage() {
		super(23);
	}
}
