package com.ca.intertest.debug;

import com.ca.intertest.common.ResourceProperty;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Common view of a debug session or a debugged file: tree navigation, breakpoint markers, trace
 * and monitor flags, and listener fan-out.
 */
public interface IDebug {
	static final String	cacopyright = "Copyright \ufffd 2017 Example Corp";
	/**
	 * Short constant shared by implementors; nothing shown here gives its meaning.
	 */
	static final short	ENTRY_RBP	= 128;


	/**
	 * Tree children of this node; pair with hasChildren so callers can skip building the array.
	 */
	public abstract Object[] getChildren();

	public abstract Object getParent();

	public abstract IResource getResource();

	/**
	 * @return the store
	 */
	public abstract ResourceProperty getStore();

	public abstract boolean hasChildren();

	/**
	 * @return true if has initial breakpoint
	 */
	public abstract boolean hasInitialBreakpoint();

	/**
	 * @return the marker group
	 */
	public abstract debugMarkerGroup getMarkergroup();

	/**
	 * 
	 * dispose of this object
	 */
	public abstract void dispose();

	/**
	 * 
	 * @return the session
	 */
	public abstract debugSession getSession();

	/**
	 * pass event to registered listeners
	 * 
	 * @param event
	 */
	public abstract void firePropertyChangeListeners(PropertyChangeEvent event);

	/**
	 * Adds a listener for changes to properties of this object.
	 * 
	 * @param listener
	 *            the listener
	 */
	public abstract void addPropertyChangeListener(IPropertyChangeListener listener);

	/**
	 * Removes a listener for changes to properties of this object.
	 * 
	 * @param listener
	 *            the listener
	 */
	public abstract void removePropertyChangeListener(IPropertyChangeListener listener);

	/**
	 * return the executioncounts
	 * 
	 * @return the executioncounts
	 */
	public abstract boolean isExecutionCount();

	/**
	 * @param executioncounts
	 *            the executioncounts to set
	 */
	public abstract void setExecutionCount(boolean executioncounts);

	/**
	 * return the datamonitor
	 * 
	 * @return the datamonitor
	 */
	public abstract boolean isDataMonitor();

	/**
	 * Turns data monitoring on or off; the value is read back by isDataMonitor when a backtrace
	 * message is built.
	 */
	public abstract void setDataMonitor(boolean set);

	/**
	 * return the statementtrace
	 * 
	 * @return the StatementTrace
	 */
	public abstract boolean isStatementTrace();

	/**
	 * Turns statement trace on or off; isStatementTrace picks the backtrace submessage from it.
	 */
	public abstract void setStatementTrace(boolean set);

	/**
	 * pass event to registered listeners
	 * 
	 * @param event
	 *            debug event
	 */
	public abstract void fireDebugMessageListeners(debugEvent event);

	/**
	 * Remove a server message type listener
	 */
	public abstract void removeDebugListener(IDebugListener listener);

	/**
	 * Add a server message type listener
	 */
	public abstract void addDebugListener(IDebugListener listener);

	/**
	 * get the breakpoint marker by the CVMO breakpoint id
	 * 
	 * @param breakpointid
	 * @return the breakpoint marker
	 */
	public abstract BreakpointMarker getBreakpointMarker(long breakpointid);

	/**
	 * get the breakpoint marker by handle
	 * 
	 * @param handle
	 * @return the breakpoint marker
	 */
	public abstract BreakpointMarker getBreakpointMarker(Long handle);

	/**
	 * get the breakpoint by ID
	 * 
	 * @param id
	 * @return the breakpoint marker
	 */
	public abstract BreakpointMarker getBreakpointMarkerbyID(long id);

	/**
	 * Wraps a workspace marker as a BreakpointMarker owned by this node and returns the wrapper
	 * that gets queued for the host.
	 */
	public abstract BreakpointMarker addBreakpointMarker(IMarker marker);

	/**
	 * @return the list of breakpoint/ watches
	 */
	public abstract BreakpointMarker[] getBreakpointmarkers();

	/**
	 * get the name of the object
	 * 
	 * @return the name
	 */
	public String getName();

	/**
	 * get the title for the object node
	 * 
	 * @return the title
	 */
	public String getTitle();
}
