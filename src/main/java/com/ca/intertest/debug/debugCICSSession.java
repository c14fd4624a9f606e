package com.ca.intertest.debug;

import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.common.Snapshot;
import com.ca.intertest.server.CICSConnection;
import com.ca.intertest.server.Connection;
import com.ca.intertest.tools.BreakpointMessage;
import com.ca.intertest.tools.DebugMessage;
import com.ca.intertest.tools.FileType;
import com.ca.intertest.tools.GUEXIMessage;
import com.ca.intertest.tools.ITException;
import com.ca.intertest.tools.PUEXIMessage;
import com.ca.intertest.tools.TerminateSessionMessage;

import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Class which implements a Debug Session for CICS.
 * <p>
 */
public class debugCICSSession extends debugSession {

	final static String cacopyright = "Copyright \ufffd 2017 Example Vendor"; //$NON-NLS-1$

	/**
	 * Cache of user exit names, indexed by the number stored after "=" in the UEXIT preference;
	 * unused positions stay null.
	 */
	protected final ArrayList<String> uexits = new ArrayList<String>();
	private String applID = null;

	/**
	 * Constructor
	 * @param resource
	 * @throws ITException
	 * @throws CoreException
	 */
	public debugCICSSession(IProject resource, Debug debug) throws ITException, CoreException {
		super(resource,debug);
		applID = store.getString("com.ca.intertest.applid");
		// The session registers itself, so every CVMI it sends and CVMO it receives reaches
		// debugEventOccured for tracing.
		addDebugListener(this);
	}

	/**
	 * Method to get the Breakpoint Queue
	 * @return - the Breakpoint Queue
	 */
	protected QueueBreakpoints getQueue(){
		// Created lazily on first use, so every later call returns the same queue.
		if(queue == null){
			queue = new CICSQueueBreakpoints(this);
		}
		return queue;
	}

	/**
	 * Method to determine if this is a Batch Session
	 * @return TRUE if this is a Batch session, FALSE otherwise - FALSE
	 */
	public boolean isBatch(){
		return false;
	}

	/**
	 * Method to determine if this is a CICS Session
	 * @return TRUE if this is a CICS session, FALSE otherwise
	 */
	public boolean isCICS(){
		return true;
	}

	/**
	 * Method to terminate the CICS Debug Session
	 */
	public void endSession(){
		if(isDebugging()){
			// The unset messages go out before resetDebug, while the monitored files and
			// breakpoint markers still hold the session state.
			sendUnsetBreakpointsMessages();
			resetDebug();
		}
	}

	/**
	 * Method to suspend this CICS Debug Session.
	 * Empties the Breakpoint Queue, sends a message to
	 * the front end to Terminate the Session and unloads
	 * any monitored data.
	 * Will not Terminate the Session on the back end.
	 */
	public synchronized void suspendSession(){
		if(isDebugging()){
			// Only listeners in the front end are told to terminate; nothing is sent to the back
			// end, so the CICS side keeps its breakpoints.
			CVMI request = new CVMI();
			request.addMessage(new TerminateSessionMessage());
			debugEvent event = new debugEvent(request,null);
			fireDebugMessageListeners(event);
			for(debugFile file:getMonitored(true)){
				file.fireDebugMessageListeners(event);
			}
			resetDebug();
		}
	}

	/**
	 * Method to send Unset Breakpoint Messages to the back end.
	 */
	public void sendUnsetBreakpointsMessages() {
		CVMI cvmi = new CVMI();
		try {
			cvmi.addMessage(new SignonMessage(getServer()));
			cvmi.addMessage(new InitMessage(this));
			for(debugFile file:getMonitored(true)){
				if(file.exists()){
					for(BreakpointMarker breakpoint: file.getBreakpointmarkers()){
						try {
							BreakpointMessage[] messages = BreakpointMessageFactory.getUnsetBPMessage(breakpoint);
							for(BreakpointMessage message:messages){
								cvmi.addMessage(message);
							}
							// The ID is cleared only after the unset messages for that breakpoint
							// were built; if building fails, the ID stays and only this breakpoint
							// is skipped.
							breakpoint.setBreakpointID(0);
						} catch (Exception e) {
							Logger.loggit(e);
						}
					}
				}
			}
			// A size of 2 means only the signon and init messages are present, so there is nothing
			// to send and no connection is opened.
			if((cvmi.size() > 2)&&(connection != null)){
				if(connection.connect(true)){
					connection.process(cvmi);
					((CICSConnection)connection).terminateCICSSession();
				}
			}
		} catch (Exception e) {
			Logger.loggit(e);
		}
	}
	/**
	 * Method to return the list of available User Exits
	 * @param force
	 * @return list of User Exits
	 */
	public String[] getUEXIT(boolean force){
		// The back end is only queried when the cache is empty or a refresh is forced.
		if((uexits.size() == 0)||(force)){
			uexits.clear();
			loadUEXIT();
			String items = store.getString("UEXIT");
			if(items != null){
				String[] itemlist = items.split(";");
				for(String item:itemlist){
					String[] args = item.split("=");
					if(args.length == 2){
						// An entry such as "EXIT1=3" pads the list with nulls up to index 3 and
						// puts EXIT1 there. A value that is not a number throws
						// NumberFormatException to the caller, and a duplicate index keeps the
						// last name.
						int ix = Integer.parseInt(args[1]);
						while(ix >= uexits.size()){
							uexits.add(null);
						}
						uexits.set(ix, args[0]);
					}
				}
			}
		}
		return uexits.toArray(new String[uexits.size()]);
	}
	/**
	 * Method to get the list of User Exits from the Back End.
	 */
	private void loadUEXIT(){
		try {
			// All failures here are swallowed, so getUEXIT then falls back to whatever UEXIT value
			// is already stored.
			connection.connect(false);
			CVMI cvmi = new CVMI();
			try {
				cvmi.addMessage(new SignonMessage(this.getServer()));
				cvmi.addMessage(new InitMessage(this));
			} catch (ITException e1) {
				return;
			}
			cvmi.addMessage(new GUEXIMessage());
			CVMO cvmo = connection.process(cvmi);
			if(connection.getErrorLevel() == 0){
				// Index 1 is read because the reply is expected to put the exit list right after
				// the signon-level answer; any other message type leaves the stored list
				// unchanged.
				DebugMessage msg = cvmo.getMessage(1);
				if(msg instanceof PUEXIMessage){
					PUEXIMessage message = (PUEXIMessage)msg;
					store.setValue("UEXIT", message.getUEXIList());
				}
			} else {
				Connection.displayError(cvmo, Messages.debugCICSSession_2);
			}
			/*
			 * Clean up the connection.
			 */
			((CICSConnection)connection).terminateCICSSession();
		} catch (Exception e) {
			// ignored
		}
	}
	/**
	 * Method to return if Data Monitoring is active
	 * @return FALSE
	 */
	public boolean isDataMonitor(){
		return false;
	}
	/**
	 * Method to turn Data Monitoring on or off
	 * @param monitor
	 */
	public void setDataMonitor(boolean monitor){}
	/**
	 * Method to turn Statement Tracking on or off
	 * @param count
	 */
	public void setExecutionCount(boolean count){}
	/**
	 * Method to return if Statement Tracing is active
	 * @return FALSE
	 */
	public boolean isStatementTrace(){
		return false;
	}
	/**
	 * Method to turn Statement Tracking on or off
	 * @param trace state to change to
	 */
	public void setStatementTrace(boolean trace){}
	/**
	 * Method to return if Statement Tracking is active
	 * @return FALSE
	 */
	public boolean isExecutionCount(){
		return false;
	}
	/**
	 * Method from DebugMessageListener Interface
	 * The is destination for all DebugEvents.
	 * See {@link debugSession}
	 * @param event
	 */
	public void debugEventOccured(debugEvent event) {
		Object obj = event.getSource();
		if(obj instanceof CVMI){
			// Outgoing requests are recorded as trace info and incoming replies as the trace log;
			// any other source is ignored.
			setTraceInfo((CVMI)obj);
		} else if(obj instanceof CVMO){
			setTraceLog((CVMO)obj);
		}
	}
	/**
	 * Method to build the Breakpoint Queue
	 */
	public void buildBreakpointQueue(){
		try {
			addRBPBreakpoints();
		} catch (Exception e1) {
			Logger.loggit(e1);
		}
		for(debugFile file:getMonitored(true)){
			try {
				// Each file is handled on its own, so one failing file is logged and does not stop
				// the rest. Submodules are marked entered but get no monitor of their own.
				file.setEntered(true);
				if(!file.isSubModule()){
					addMonitor(file);
				}
			} catch (Exception e) {
				Logger.loggit(e);
			}
		}
	}
	/**
	 * Method to return the Debug session type
	 * @return "CICS".toLowerCase()
	 */
	public String getType(){
		return "CICS".toLowerCase();
	}
	/**
	 * Method to set the session into Debug
	 */
	public void setDebug(){
		debugging = true;
		// Every known breakpoint starts with ID 0, so the back end assigns fresh IDs in this debug
		// run.
		for(debugFile file:debugfiles.values()){
			if(file.getResource().exists()){
				for(BreakpointMarker breakpoint:file.getBreakpointmarkers()){
					breakpoint.setBreakpointID(0);
				}
			}
		}
	}
	/**
	 *  Method to send Unset monitor messages to the back end
	 */
	public void sendUnsetMonitorMessages() {
		CVMI cvmi = new CVMI();
		try {
			cvmi.addMessage(new SignonMessage(getServer()));
			cvmi.addMessage(new InitMessage(this));
			for(debugFile file:getMonitored(true)){
				if(file.exists()){
					MonitorMessage message = new MonitorMessage(file);
					message.setEnabled(false);
					// Monitor messages are sent only for main modules, but breakpoint IDs are
					// cleared for submodules as well.
					if(!file.isSubModule()){
						cvmi.addMessage(message);
					}
					for(BreakpointMarker breakpoint: file.getBreakpointmarkers()){
						breakpoint.setBreakpointID(0);
					}
				}
			}
			
			if((cvmi.size() > 2)&&(connection != null)){
				if(connection.connect(true)){
					connection.process(cvmi);
					((CICSConnection)connection).terminateCICSSession();
				}
			}
		} catch (Exception e) {
			Logger.loggit(e);
		}
	}
	/**
	 * Method to post Data Monitoring setting to the back end
	 * @param snapshot - to post
	 * @param monitor - unused
	 */
	public void postSnapshot(Snapshot snapshot,boolean monitor){
		// With no snapshot passed, the session snapshot is used; if there is none at all, nothing
		// is sent.
		if(snapshot == null){
			snapshot = getSnapshot();
		}
		if(snapshot == null){
			return;
		}
		CVMI cvmi = new CVMI();
		try {
			cvmi.addMessage(new SignonMessage(getServer()));
			cvmi.addMessage(new InitMessage(this));
			buildCVMI(cvmi,snapshot,false);
			if((cvmi.size() > 2)&&(connection != null)){
				if(connection.connect(true)){
					connection.process(cvmi);
					((CICSConnection)connection).terminateCICSSession();
				}
			}
		} catch (Exception e) {
			Logger.loggit(e);
		}
	}

	/**
	 * Method to build the CVMI Structure to send a message to the back end
	 * @param cvmi - structure to build
	 * @param snapshot - with the settings
	 * @param monitor - when TRUE, no messages are added
	 */
	private void buildCVMI(CVMI cvmi,Snapshot snapshot,boolean monitor) {
		FileType filetype = snapshot.getFiletype();
		switch(snapshot.getSnapshottype()){
		case SETTING:
			if(!monitor){
				DebugMessage message = null;
				Snapshot parent = snapshot.getParent();
				String name = "";
				// Settings directly under the session node get an empty program name; deeper ones
				// take their parent's name.
				if(parent.getSnapshottype() != Snapshot.SnapshotType.SESSION){
					name = parent.getName();
				}
				String markername = snapshot.getName();
				// The exact rbp name must be checked before the general
				// "com.ca.intertest.breakpoint" prefix, because the prefix also matches it.
				if(markername.equals("com.ca.intertest.breakpoint.rbp")){
					RequestBreakpointMessage RBPMessage = new RequestBreakpointMessage(snapshot.getID());
					RBPMessage.setFiletype(filetype);
					RBPMessage.setEnabled(false);
					RBPMessage.setProgram(name);
					message = RBPMessage;
				} else if((markername.startsWith("com.ca.intertest.breakpoint"))||
						(markername.equals("com.ca.intertest.monitor"))){
					UnsetBreakpointMessage UBPMessage = new UnsetBreakpointMessage();
					UBPMessage.setBreakpointID(snapshot.getID());
					UBPMessage.setEnabled(false);
					UBPMessage.setProgram(name);
					// An ID of 0 means the back end never assigned this breakpoint, so no unset
					// message is sent.
					if(UBPMessage.getBreakpointID() != 0){
						message = UBPMessage;
					}
				}
				if(message != null){
					cvmi.addMessage(message);
				}
			}
			break;
		default:
			break;
		}
		// Children are walked in every case, not only for SETTING nodes, so the settings of the
		// whole subtree are collected.
		for(Snapshot item:snapshot.getChildren()){
			buildCVMI(cvmi,item,monitor);
		}
	}
	/**
	 * Method to determine if this session has an
	 * Initial breakpoint. Unused
	 * @return FALSE
	 */
	public boolean hasInitialBreakpoint() {
		return false;
	}
	/**
	 * Method from PropertyChangeListener INterface.
	 * Called when a Preference changes.
	 * @param event
	 */
	public void propertyChange(PropertyChangeEvent event) {
		// The superclass handles the change first; this class then only keeps the APPLID in step
		// and saves it.
		super.propertyChange(event);
		Object newvalue = event.getNewValue();
		if(event.getProperty().equals("com.ca.intertest.applid")){
			if(newvalue != null){
				applID = newvalue.toString();
				if(applID != null){
				store.setValue("com.ca.intertest.applid", applID);
				store.save();
				}
			}
		}
	}
	/**
	 * Method to determine if Data monitoring can proceed
	 * @return TRUE if a User ID or a Terminal ID is set
	 */
	public boolean isDataMonitorOK(){
		// Monitoring is refused only when both filters are wildcards, which start with "."; a
		// single real user or terminal ID is enough.
		return !(getUserID().startsWith(".") && getTermID().startsWith(".")); //$NON-NLS-1$
	}
	/**
	 * Method to get the CICS User ID used for filtering
	 * ".ANY" if not set
	 * @return User ID
	 */
	public String getUserID(){
		String value = store.getString("userid");
		if((value == null)||(value.length() == 0)){
			// An unset or empty value becomes the wildcard ".ANY".
			value =  ".ANY";
		}
		return value;
	}
	/**
	 * Method to get the Terminal ID used for filtering
	 * ".ANY" if not set
	 * @return Terminal ID
	 */
	public String getTermID(){
		String value = store.getString("termid");
		if((value == null)||(value.length() == 0)){
			value =  ".ANY";
		}
		return value;
	}
	/**
	 * Method to get the Project Type
	 * @return "CICS"
	 */
	public String getProjectType() {
		return "CICS"; //$NON-NLS-1$
	}
	/**
	 * Method to get the CICS APPLID
	 * @return Back End CICS APPLID
	 */
	public String getApplID(){
		return applID;
	}
	/**
	 * Method to change the CICS APPLID
	 * @param applID to use
	 */
	public void setApplID(String applID){
		// Setting the same value again skips the store write and save; a null APPLID is stored as
		// an empty string.
		if((this.applID != null)&&(this.applID.equals(applID))){
			return;
		}
		this.applID = applID;
		if(applID != null){
			store.setValue("com.ca.intertest.applid", applID);
		} else {
			store.setValue("com.ca.intertest.applid", ""); //$NON-NLS-1$
		}
		store.save();
	}
}
