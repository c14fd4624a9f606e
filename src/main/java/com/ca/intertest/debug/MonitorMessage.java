package com.ca.intertest.debug;

import com.ca.intertest.common.Messages;
import com.ca.intertest.tools.ITException;

import org.eclipse.core.runtime.IAdaptable;

/**
 * Monitor message for one debug file, taken from a debugFile or an adaptable that yields one.
 */
public class MonitorMessage extends com.ca.intertest.tools.MonitorMessage
{
	static final String	cacopyright = "Copyright \ufffd 2017 Example Corp";

	/**
	 * Build a monitor message for a debug file
	 * @param object the debug file, or an adaptable for one
	 * @exception Exception
	 */
	public MonitorMessage(Object object)	throws Exception, ITException  {
		this();
		
		this.object	= object;
		
		debugFile debugfile	= null;

		if (object instanceof debugFile) {
			debugfile		= (debugFile)object;
		} else 	if (object instanceof IAdaptable) {
			Object obj	= ((IAdaptable)object).getAdapter(debugFile.class);
			if ((obj instanceof debugFile)) {
				debugfile	= (debugFile)obj;
			} 
		} 
		
		// Nothing could be resolved to a debug file, so fail instead of sending an empty program
		// name.
		if (debugfile == null) {
			throw new ITException(Messages.MonitorMessage_1);
		}
		
		setProgram(debugfile.getName());
		// Reflects whether the file is being monitored now, so the same message can either enable
		// or disable monitoring.
		enabled	= debugfile.isMonitor();
		setFiletype(debugfile.getFiletype());
	}
	
	public MonitorMessage() {
		super();
	}

}
