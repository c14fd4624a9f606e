package com.ca.intertest.debug;

import java.util.EventObject;

/**
 * Event class for debugging
 * <p>
 *
 */
public class debugEvent extends EventObject{

	final static String cacopyright = "Copyright \ufffd 2017 Example Vendor"; //$NON-NLS-1$

	private static final long serialVersionUID = 2671274162319549741L;

	/**
	 * Whatever produced the event; it may be null, as with the terminate event that suspendSession
	 * fires.
	 */
	private DebugTalker talker;

	/**
	 * Constructor
	 * @param object for this event
	 * @param talker source of this event, may be null
	 */

	public debugEvent(Object object,DebugTalker talker) {
		// The wrapped object, usually a CVMI or CVMO, becomes the source that getSource returns.
		super(object);
		this.talker = talker;
	}
	/**
	 * Returns the "Talker" (i.e. Source) of an Event.
	 * May be Null.
	 * @return the talker
	 */
	public DebugTalker getTalker() {
		return talker;
	}

}
