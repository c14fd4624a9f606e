/*
 * Queues breakpoints, monitor options and monitored files for one debug session until they can be
 * posted, then matches the replies back to the markers. The constructor registers the instance on
 * the session as both debug listener and property-change listener. A property change carrying a
 * marker queues it through addBreakpoint and then calls post, and every debug event whose source
 * is a CVMO also calls post. Subclasses implement post, buildMessages and buildMonitoredList.
 * postbreakpoints applies the CVMO replies to the BreakpointMarker objects held by the matching
 * CVMI requests. When the session is not debugging, the entry points clear their queues instead of
 * queuing.
 */
package com.ca.intertest.debug;

import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.tools.DebugMessage;
import com.ca.intertest.tools.HexUtil;
import com.ca.intertest.tools.ITException;
import com.ca.intertest.tools.SETBKPMessage;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

abstract class QueueBreakpoints implements IDebugListener, IPropertyChangeListener {
	static final String	cacopyright = "Copyright \u00a9 2017 Example Corp";

	/**
	 * These are the marker categories; markertypes maps each marker type ID to one of them, and
	 * addBreakpoint uses the category to choose a queue.
	 */
	protected static final int RBP			= 1;
	protected static final int WATCH		= 2;
	protected static final int LINE			= 3;
	protected static final int CBP			= 4;
	protected static final int MON_OPTION	= 5;
	
	protected final ArrayList<BreakpointMarker> bkpts			= new ArrayList<BreakpointMarker>();
	/**
	 * This map is shared by all instances and filled once in the static block; a type missing from
	 * it is ignored by both propertyChange and addBreakpoint.
	 */
	protected static final HashMap<String, Integer>	markertypes	= new HashMap<String, Integer>(5);
	protected final ArrayList<debugFile> monitors				= new ArrayList<debugFile>();
	/**
	 * counts, traces and datamonitor are cleared together with the other queues by addMonitor when
	 * the session is not debugging.
	 */
	protected final ArrayList<ExecutionCountsMessage> counts	= new ArrayList<ExecutionCountsMessage>();
	protected final ArrayList<SetBacktraceMessage> traces		= new ArrayList<SetBacktraceMessage>();
	protected final ArrayList<SetBacktraceMessage> datamonitor	= new ArrayList<SetBacktraceMessage>();
	protected final ArrayList<BreakpointMarker> rbps			= new ArrayList<BreakpointMarker>();
	protected final ArrayList<BreakpointMarker> monitoroptions	= new ArrayList<BreakpointMarker>();

	protected final debugSession session;

	static {
		markertypes.put("com.ca.intertest.breakpoint.rbp", new Integer(RBP));
		markertypes.put("com.ca.intertest.breakpoint.watch", new Integer(WATCH));
		markertypes.put("com.ca.intertest.breakpoint.unconditional", new Integer(LINE));
		markertypes.put("com.ca.intertest.breakpoint.conditional", new Integer(CBP));
		markertypes.put("com.ca.intertest.monitor", new Integer(MON_OPTION));
	}
	
	/**
	 * set monitor, etc. 
	 * @param session
	 */
	QueueBreakpoints(debugSession session) {
		this.session	= session;
		
		// Registration happens in the constructor, so events arrive as soon as the instance
		// exists.
		session.addDebugListener(this);
		session.addPropertyChangeListener(this);
	}
	
	/**
	 * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
	 */
    public void propertyChange(PropertyChangeEvent event) {
		
		// Leaving debug mode drops the pending RBP, breakpoint and monitor queues and resets the
		// step-after flag.
		if (!session.isDebugging()) {
			rbps.clear();
			bkpts.clear();
			monitors.clear();
			setStepAfter	= false;
			return;
		}
		
		// step_after only sets the flag; it is not a key in markertypes, so the event never
		// reaches the marker handling below.
		if ("step_after".equals(event.getProperty())) {
			setStepAfter					= true;
		}
		

		Object source	= event.getSource();
		if (source == null || !(source instanceof IDebug)) {
			return;
		}
		IDebug idebug	= (IDebug)source;
		// Events from items of another session are ignored, and a file event goes further only if
		// the session has that file (getFile is non-null).
		if (!session.equals(idebug.getSession())) {
			return;
		}
		if (idebug instanceof debugFile) {
			if (session.getFile(idebug.getResource()) == null) {
				return;		// file's not browsed
			}
		}
		// The property name is the marker type ID; for example com.ca.intertest.breakpoint.watch
		// maps to WATCH.
		Integer markertype	= markertypes.get(event.getProperty());
		if (markertype == null) {
			return;			// invalid type
		}
		
		// get the IMarker 
        IMarker marker	= (IMarker)event.getNewValue();
		// The new value is taken as the IMarker, and a deleted marker is skipped; any failure
		// while queuing or posting is logged rather than propagated.
		try {
			if (marker != null && marker.exists()) {
				addBreakpoint(marker);
				post(null);
			}
		} catch (Exception ex) {
			Logger.loggit(ex);
		}
	}
	
	/**
	 * @see com.ca.intertest.debug.IDebugListener#debugEventOccured(com.ca.intertest.debug.debugEvent)
	 */
	public void debugEventOccured(debugEvent event) {
		if (!session.isDebugging()) {
			rbps.clear();
			bkpts.clear();
			monitors.clear();
			return;
		}

		Object object	= event.getSource();
		// Only debug events whose source is a CVMO flush the queues.
		if (!(object instanceof CVMO)) {
			return;
		}
		
		// if debugging state, send the queued breakpoints
		try {
			post(null);
		} catch (Exception ex) {
			Logger.loggit(ex);
		}
		

	}
	
	/**
	 * 
	 * @param marker
	 * @throws Exception
	 */
	protected synchronized void addBreakpoint(IMarker marker)
		throws Exception {
		
		// Synchronized on this instance; outside debugging, all four marker and monitor queues are
		// cleared and nothing is queued.
		if (!session.isDebugging()) {
			rbps.clear();
			bkpts.clear();
			monitors.clear();
			monitoroptions.clear();
			return;
		}
		
		// A marker deleted since it was reported is an error here, and callers log it.
		if (!marker.exists()) {
			throw new ITException(Messages.QueueBreakpoints_0);
		}
		
		IResource res	= marker.getResource();
		
		Debug debug		= Debug.getInstance();
		IDebug debugit	= debug.getResource(res);
		
		if (debugit == null) {
			return;
		}
		
		// A file marker is queued only while its file is monitored and, in batch sessions, only
		// after the file has been entered.
		if (debugit instanceof debugFile) {
			debugFile		debugfile	= (debugFile)debugit;
			if (!debugfile.isMonitor()) { 
				return;				// its no longer being monitored
			}
			if (session.isBatch() && !debugfile.isEntered()) {
				return; 			// not executed yet
			}
		}
		
		Integer type	= markertypes.get(marker.getType());
		if (type == null) {
			return;
		}

		// The owning item wraps the marker in a BreakpointMarker; RBP and monitor-option markers
		// get their own queues, while watch, line and conditional markers share bkpts.
		BreakpointMarker bkptmarker	= debugit.addBreakpointMarker(marker);

		if (type.intValue() == RBP) {
			rbps.add(bkptmarker);
		} else if (type.intValue() == MON_OPTION) {
			monitoroptions.add(bkptmarker);
		} else {
			bkpts.add(bkptmarker);
		}
	}

	/**
	 *  add all the debug file breakpoints to be sent 
	 * @param file
	 */
	protected void addBreakpoints(debugFile file) {

		try {
			// Subtypes are included at DEPTH_ZERO, so breakpoint markers of every subtype on this
			// file alone are collected; deleted or disabled markers are skipped, and each failure
			// is logged so the rest are still queued.
			IMarker[] markers	= file.getResource().findMarkers("com.ca.intertest.breakpoint", true, IResource.DEPTH_ZERO);
			for (IMarker marker : markers) {
				if (!marker.exists()) {
					continue;
				}
				if (!marker.getAttribute("BREAKPOINT_ENABLED", false)) {
					continue;
				}
				try {
					addBreakpoint(marker);
				} catch (Exception ex) {
					Logger.loggit(ex);
				}
			}
			// Monitor markers are a separate type, so they are searched separately with the same
			// filtering.
			markers	= file.getResource().findMarkers("com.ca.intertest.monitor", true, IResource.DEPTH_ZERO);
			for (IMarker marker : markers) {
				if (!marker.exists()) {
					continue;
				}
				if (!marker.getAttribute("BREAKPOINT_ENABLED", false)) {	// ignore disabled
					continue;
				}
				try {
					addBreakpoint(marker);
				} catch (Exception ex) {
					Logger.loggit(ex);
				}
			}
		} catch (CoreException ex) {
			Logger.loggit(ex);
		}
	}

	/**
	 * clear out all active debug breakpoints
	 * @param file
	 */
	protected void clearBreakpoints(debugFile file) {
		//  reset breakpoint id's
		for (BreakpointMarker breakpoint : file.getBreakpointmarkers()) {
			// Zero is the value postbreakpoints gives a disabled request breakpoint, so every
			// marker of the file loses its assigned ID.
			breakpoint.setBreakpointID(0L);
		}
	}

	/**
	 * add a new monitored file
	 * @param file
	 * @throws Exception
	 */
	protected void addMonitor(debugFile file)
		throws Exception {
		// This call is not forced, so a non-debugging session drops the file and clears the
		// queues.
		addMonitor(file, false);
	}
	
	public abstract void addExecutionCount(IDebug item, boolean enabled, short value)
		throws Exception ;

	public abstract void addDataMonitor(IDebug item, boolean enabled)
		throws Exception ;

	public abstract void addStatementTrace(IDebug item, boolean enabled)
		throws Exception ;

	/**
	 * add a new monitored file
	 * @param file
	 * @param force add even when the session is not debugging
	 * @throws Exception
	 */
	protected void addMonitor(debugFile file, boolean force)
		throws Exception {
		// force lets a file be queued while the session is not debugging; without it, the file is
		// dropped and the queues are cleared.
		if (!session.isDebugging() && !force) {
			rbps.clear();
			bkpts.clear();
			monitors.clear();
			counts.clear();
			datamonitor.clear();
			traces.clear();
			return;
		}
		
		monitors.add(file);
	}
	
	/**
	 * remove a monitored file
	 * @param file
	 */
	public void removeMonitor(debugFile file) {
		// The file is removed by equals; a file that isn't in the list is ignored.
		monitors.remove(file);
	}
	
	/**
	 * post the breakpoints currently active in the IDE 
	 * @param monitor
	 * @throws Exception
	 */
	protected abstract void post(IProgressMonitor monitor)
		throws Exception ;
	

	/**
	 * build the list of currently monitored programs, if necessary
	 * @param member
	 */
	public abstract void buildMonitoredList(CVMI member);

	/**
	 * build the messages to be posted
	 * @param member
	 */
	protected abstract void buildMessages(CVMI member);

	
	/**
	 * The flag is set by a step_after property change and cleared when propertyChange sees that
	 * the session is not debugging.
	 */
	protected boolean setStepAfter	= false;
	public boolean isSetStepAfter() {
		return setStepAfter;
	}

	public void setSetStepAfter(boolean set) {
		this.setStepAfter	= set;
	}

	/**
	 * post process the sent breakpoints
	 * @param cvmi
	 * @param cvmo
	 * @return true if any breakpoint was rejected
	 */
	protected boolean postbreakpoints(CVMI cvmi, CVMO cvmo) {
		// count tracks rejected breakpoints; for example, two status replies with status 4 and 0
		// give count 1 and a true result.
		int count	= 0;
        if (cvmo != null) {
			// loop to get the breakpoints assigned
			for (DebugMessage message : cvmo.getMessages()) {
				try {
		        	DebugMessage cvmimessage	= null;
					// A status reply points at its request through requestseqno, while other
					// replies share the request's sequence number; either way the CVMI request,
					// and the BreakpointMarker it was built from, are found.
					if (message instanceof StatusMessage) {
						cvmimessage	= cvmi.getMessage(((StatusMessage)message).getRequestseqno());
					} else {
						cvmimessage	= cvmi.getMessage(message.getSequencenumber());
					}

		        	BreakpointMarker	breakpoint	= null;
		        	if (cvmimessage != null) {
			        	Object msgobj	= cvmimessage.getObject();
			        	if (msgobj instanceof BreakpointMarker) {
			        		breakpoint	= (BreakpointMarker)msgobj;
			        	}
		        	}

		        	if (breakpoint != null) {
			        	
						// Message ID 6 is handled as a SETBKPMessage whose breakpoint ID is
						// stored. ID 18 is a status reply: a non-zero status marks the breakpoint
						// invalid, records the error text and counts it. A zero status on a
						// request breakpoint stores its ID, or 0 if the breakpoint is disabled.
						switch (message.getMessageID()) {
							
							case 6 : {
								SETBKPMessage msg	= (SETBKPMessage)message;
								breakpoint.setBreakpointID(msg.getBreakpointID());
								breakpoint.setValid(true);
								break;
							}
		
							case 18 : {
								StatusMessage status	= (StatusMessage)message;
								int result	= status.getStatus();
								breakpoint.setValid(result == 0);
								if (result != 0) {
									breakpoint.setErrorText(status.getMessage());
									count++;
								} else {
									if (cvmimessage instanceof RequestBreakpointMessage) {
										RequestBreakpointMessage rbpmsg	= (RequestBreakpointMessage)cvmimessage;
										if (rbpmsg.isEnabled()) {
											breakpoint.setBreakpointID(rbpmsg.getBreakpointID());
										} else {
											breakpoint.setBreakpointID(0L);
										}
									}
								}
								break;	
							}
								
							default : {
								break;	// ignore
							}
						}
						// After any reply type, listeners on the owning item are told that the
						// marker changed, with the marker as both old and new value.
						IDebug file	= Debug.getInstance().getResource(breakpoint.getResource());
						if (file != null) {
							file.firePropertyChangeListeners(
									new PropertyChangeEvent(breakpoint, breakpoint.getType(), breakpoint.getMarker(), breakpoint.getMarker()));
						}
		        	}
				} catch (Exception ex) {
					// A failure on one reply is logged and recorded on the cvmo as error level 32
					// with its text, and the loop goes on to the next reply.
					Logger.loggit(ex);
					cvmo.setErrorLevel(32);
					cvmo.setErrorMessage(HexUtil.getErrorText(ex));
				}
			}
			
			// The snapshot runs once after all replies, and only when a cvmo was given.
			session.putSnapshot();		// pass off to the snapshot
        }
		
		if (count != 0) {
			return true;			// breakpoint addition errors
		} else {
			return false;
		}
	}

}
