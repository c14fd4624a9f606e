/*
 * Handles the debug traps of one web socket connection on its own thread. run() loops while more
 * is set, calls readFirstPacket() whenever waiting is set, and sleeps a second between checks. It
 * stops once the client is gone, unless a blocking reply was received. readFirstPacket() takes the
 * trap held in breakpointCVMO, binds the talker to a debugSession through setupSession(), and
 * either shows the break in the workbench or resumes at once through processExecute(). Commands
 * from the UI come back through processExecute(); in batch sessions its reply becomes the next
 * trap and waiting is set again. When the connection fails, sayGoodbye() suspends the session or
 * sends a termination request, at most once per talker.
 */
package com.ca.intertest.debug;

import com.ca.intertest.attributes.Attribute;
import com.ca.intertest.common.IConstants;
import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.common.ResourceProperty;
import com.ca.intertest.server.Connection;
import com.ca.intertest.server.IWebSocketClient;
import com.ca.intertest.server.IntertestWebSocketClient;
import com.ca.intertest.server.ServerElement;
import com.ca.intertest.server.ServiceConnection;
import com.ca.intertest.tools.BackStepMessage;
import com.ca.intertest.tools.BreakMessage;
import com.ca.intertest.tools.DebugMessage;
import com.ca.intertest.tools.EndTaskMessage;
import com.ca.intertest.tools.ExecuteMessage;
import com.ca.intertest.tools.IStatusMessage;
import com.ca.intertest.tools.ITException;
import com.ca.intertest.tools.SynchSymbolicMessage;
import com.ca.intertest.tools.SynchronizeMessage;
import com.ca.intertest.tools.TerminateProgramMessage;

import java.io.IOException;
import java.util.Formatter;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.IShowInTarget;
import org.eclipse.ui.part.ShowInContext;

 /**
 * 
 * Runs in its own thread for a debug connection and handles the trap messages
 * (break, end of task, synchronize) received on it.
 */
public class DebugTalker implements Runnable, IWebSocketClient {
	
	static final String cacopyright = "Copyright ? 2017 Example Corp";

	/**
	 * Milliseconds slept between passes of run() and between checks while setupSession() waits for
	 * another talker to release the session.
	 */
	private static final int TIMEOUT = 1000;
	/**
	 * Controls the run() loop; cleared by an end-of-task trap, by errors and by every Shutdown()
	 * call.
	 */
	private boolean more = true;
	private debugSession session = null;
	private debugFile debugfile;
	/**
	 * Last file returned by getFile(); it is returned again when the session finds an equal file
	 * for the program.
	 */
	private debugFile prior_debugfile;
	private BreakMessage breakmessage;
	private BreakpointMarker bpmarker;
	/**
	 * True while breakpointCVMO holds a trap not yet handled; it starts true so the first pass of
	 * run() reads the trap given to the constructor.
	 */
	private boolean waiting = true;
	private CVMO breakpointCVMO;

	private static final Debug debug = Debug.getInstance();

	private boolean goodbyeSent = false;
	private String connectionID = Messages.DebugTalker_0;
	
	final int count = 0;
	final int error = 0;

	/**
	 * Cleared in batch when an abend (submessage 6) arrives before any monitored program was
	 * entered, which suppresses the error dialog for that break.
	 */
	boolean displayWindow = true;
	
	private IntertestWebSocketClient client = null;

	// Keeps run() looping after the client disconnects once a blocking
	// request has been answered
	private boolean lastMessage = false;

	public DebugTalker(){
		client = null;
		breakpointCVMO = null;
		session = null;
		Logger.logPacket(this, DebugTalker.class, new Throwable(), connectionID);
	}

	/**
	 * The given reply is the trap that the first readFirstPacket() handles.
	 */
	public DebugTalker(CVMO resp)
	{
		this();
		breakpointCVMO = resp;
	}
	
	public DebugTalker(debugSession session){
		this();
		this.session = session;
	}

	/**
	 * @param client - the IntertestWebSocketClient this talker uses; its session id becomes the connection id
	 */
	@Override
	public void setClient(IntertestWebSocketClient client) {
		this.client = client;
		// Log lines from here on carry the client's session id instead of the default connection
		// id.
		this.connectionID = client.getSessionId();
	}
	

	// Handles the trap held in breakpointCVMO
	private void readFirstPacket() {
	
		try {
			
			// Flags are reset for each trap; clearing waiting keeps run() from handling the same
			// trap again until processExecute() sets it for a new reply.
			lastMessage = false;
			waiting = false;
			displayWindow = true;
			
			if (breakpointCVMO != null)
			{				
				Connection.processStatusMessages(null, breakpointCVMO);
				bpmarker = null;
				Display display = Display.getDefault();
				
				// Only the first break (1), end-of-task (4) or synchronize (45) message is
				// handled, because each of those cases returns; any other message is skipped.
				for(DebugMessage msg : breakpointCVMO.getMessages()) {
					
					switch (msg.getMessageID()) {

					case 1: {
						breakmessage = (BreakMessage) msg;
						setupSession(breakmessage.getSessionID());
		
						if (session != null) {
							if (session.isBatch()) {
								// In batch, an abend before any monitored
								// program was entered is not displayed
								boolean neverstopped = true;
								for (debugFile item : session.getMonitored(true)) {
									if (item.isEntered()) {
										neverstopped = false;
										break;
									}
								}

								if (neverstopped) {
									if (breakmessage.getSubmessageID() == 6) {
										displayWindow = false;
									}
								}
							}

							Logger.loggit(0, String.format(Messages.DebugTalker_33,
									session.getName(), breakmessage.getText()));

							session.setTalker(this);

							// Decides between showing the break in the workbench and resuming at
							// once with an execute request.
							boolean stop = true;
							debugEvent event = new debugEvent(breakpointCVMO, this);
				
							// For a program "PAYROLL" the lookup id is "PAYROLL.intertest".
							String progid = breakmessage.getProgram() + ".intertest"; //$NON-NLS-N$
							debugfile = getFile(progid, true, false,
									breakmessage.getDate(),breakmessage.getTime(),
									breakmessage.getDSName(), breakmessage.getLongText());
							// The memory update password is reset to empty on every break.
							session.setMemoryUpdatePassword(""); //$NON-NLS-1$
							
							if (debugfile != null) {
								if (session.isBatch()) {
									// A batch program already entered stops on a submessage 4 with
									// breakpoint ID 128 only if it has an initial breakpoint;
									// other submessages keep stop true.
									if (debugfile.isEntered()) {
										if (breakmessage.getSubmessageID() == 4) {
											if (breakmessage.getBreakpointID() == 128L) {
												stop = debugfile.hasInitialBreakpoint();
											}
											session.fireDebugMessageListenersForVisualDebugger(event);
										}
									} else {
										// On first entry into a program other than the first
										// module, submessages 1 and 4 stop only if the program has
										// an initial breakpoint. The program is then marked
										// entered, its breakpoints are added and the session is
										// posted.
										if (!session.isFirstModule()) {
											if ((breakmessage.getSubmessageID() == 1) 
													|| (breakmessage.getSubmessageID() == 4)) {
												stop = debugfile.hasInitialBreakpoint();
												session.fireDebugMessageListenersForVisualDebugger(event);
											}
										}
										debugfile.setEntered(true);										
										session.addBreakpoints(debugfile);
										session.post(null);
									}
								}	else {
									// In non-batch sessions every break marks the program entered,
									// and a program that was not added by hand takes the session's
									// default statement trace setting.
									debugfile.setEntered(true);
									//set the program as default Statement Trace Status
									if (!debugfile.isManuallyAddedProgram()) {
										boolean statementTraceForAutomaticallyAddedPrograms = session.isDefaultStatementTraceForAutomaticallyAddedPrograms();
										if (statementTraceForAutomaticallyAddedPrograms != debugfile.isStatementTrace()) {
											debugfile.setStatementTrace(statementTraceForAutomaticallyAddedPrograms);
										}
									}
								}
								
								// For types 2 and 3 a non-empty "message" attribute of the
								// matching breakpoint marker replaces the break text; type 4 in
								// batch turns the text names[4] into names[1].
								switch (breakmessage.getType()) {
								case 2:
								case 3: {
									long ID = breakmessage.getBreakpointID();

									if (ID != 0) {
										bpmarker = debugfile.getBreakpointMarkerbyID(ID);

										if (bpmarker != null) {
											String text = bpmarker.getAttribute("message").toString(); //$NON-NLS-N$

											if (text != null && text.length() > 0) {
												breakmessage.setText(text);
											}
										}
									}
								}
									break;

								case 4: {
									if (session.isBatch()) {
										String text = breakmessage.getLongText();

										if (text.equals(BreakMessage.names[4])) {
											breakmessage.setText(BreakMessage.names[1]);
										}
									}
								}
									break;

								default: {
								}
									break;

								}
								
								// A dummy breakpoint never stops, whatever the checks above
								// decided; it goes only to the dummy listeners.
								if (breakmessage.isDummyBreakpoint()) {
									stop = false;
									session.fireDebugMessageListenersDummy(event);
								}		

								if (stop) {
									
									if (display != null) {
										// syncExec blocks this thread until the window is raised,
										// the abend dialog is shown when allowed, the debug view
										// is opened and the lister editor shows the program.
										display.syncExec(new Runnable() {
											public void run() {
												IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
												Shell shell = window.getShell();
												shell.setMinimized(false);
												shell.forceActive();
												shell.forceFocus();

													if ((breakmessage != null) && ((breakmessage.getSubmessageID() == 6) && (displayWindow))){
														Status status = new Status(IStatus.ERROR, "com.ca.intertest", 32,
																Messages.DebugTalker_7, null);
														ErrorDialog.openError(window.getShell(), Messages.DebugTalker_8, breakmessage.getText(),	status);
													}

												try {
													IWorkbenchPage page = window.getActivePage();
													page.showView("com.ca.intertest.ui.views.debug");
													if (debugfile != null) {
														page.openEditor(new FileEditorInput((IFile) debugfile.getResource()),"com.ca.intertest.ui.lister");
													} else {
														MessageDialog.openError(Display.getDefault().getActiveShell(),Messages.DebugTalker_9,
																String.format(Messages.DebugTalker_10, breakmessage.getProgram()));
													}
												}
												catch (PartInitException e) {
												} 												
											}
										});											
									}
									
									// Listeners are fired later on the UI thread, after this
									// thread has returned from the trap.
									Display.getDefault().asyncExec(new Runnable() { 
										public void run() { 
											session.fireDebugMessageListeners(event); 
											debugfile.fireDebugMessageListeners(event);
										} 
									});
								} else {
									// When not stopping, an execute request (message id 10) for
									// the same program and statement is sent at once; in batch its
									// reply becomes the next trap.
									ExecuteMessage message = new ExecuteMessage();
									message.setMessageID((short) 10);
									message.setProgram(breakmessage.getProgram());
									message.setStatement(breakmessage.getStatement());
									processExecute(message);									
								}
								
							} else {
								// No file for the program; notify the session listeners only
								session.fireDebugMessageListeners(event);
							}
						} else {
							Logger.loggit(8, Messages.DebugTalker_11);
						}
						
						Logger.logPacket(this, DebugTalker.class, new Throwable(), connectionID);
						// Returning here skips the batch end-of-task event at the end of the
						// method.
						return;
					}
					// End of task: the talker takes the session, ends it, forwards the message to
					// every file, and then shows the result unless settings say otherwise.
					case 4: {
						boolean notify = true;
						boolean monitored = false;
						final EndTaskMessage endtaskmessage = (EndTaskMessage) msg;

						setupSession(endtaskmessage.getSessionID());

						Logger.loggit(0, String.format(Messages.DebugTalker_12, connectionID));
												
						if (session != null) {
							session.setTalker(this);
							session.setMemoryUpdatePassword(""); //$NON-NLS-1$

							// Has any monitored program of this session been entered
							for (debugFile item : session.getMonitored(true)) {
								if (item.isEntered()) {
									monitored = true;
									break;
								}
							}
							// Ends the run() loop after this pass.
							more = false;
							session.endSession();
							CVMO tempcvmo = new CVMO();
							tempcvmo.addMessage(msg);
							debugEvent event = new debugEvent(tempcvmo, this);
							
							// Notify all files of the end of the task
							for (Object item : session.getChildren()) {
								((debugFile) item).fireDebugMessageListeners(event);
							}
							
							// A missing or empty setting means notify; otherwise only a value that
							// parseBoolean reads as true (such as "true" or "TRUE") keeps
							// notification on.
							String value = session.getStore().getString("settingsNotifyEOJ");
							if (value != null && value.length() != 0) {
								notify = Boolean.parseBoolean(value);									
							} else {
								notify = true;
							}
						}
						
						if (breakpointCVMO.getErrorLevel() > 0) {
							Connection.displayError(breakpointCVMO, Messages.DebugTalker_14);
						}
					
						// A warning is shown when no monitored program was entered; otherwise an
						// information dialog appears only when notification is on or the reply
						// carries an error.
						boolean warn = !monitored;
						if (warn || notify || breakpointCVMO.getErrorLevel() > 0) {
							if (display != null) {
								display.syncExec(new Runnable() {
									public void run() {
										IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
										window.getShell().forceActive();
										window.getShell().forceFocus();
						
										String rc_text;
										// Return code 0xffff marks an abend, shown as two line
										// feeds and the abend message; any other code is formatted
										// into the text, so 8 gives the DebugTalker_15 text with
										// 8.
										if (endtaskmessage.getReturncode() == 0xffff) {
											rc_text = IConstants.LINEFEED + IConstants.LINEFEED + endtaskmessage.getAbendMessage();
										} else {
												rc_text = String.format(Messages.DebugTalker_15, endtaskmessage.getReturncode());
										}
										
										if (warn) {
											MessageDialog.openWarning(window.getShell(), Messages.DebugTalker_16, Messages.DebugTalker_17 +rc_text);
										} else {								
											MessageDialog.openInformation(window.getShell(), Messages.DebugTalker_16, Messages.DebugTalker_19 + rc_text);
										}
									}
								});									
							}
						}
						
						Logger.logPacket(this, DebugTalker.class, new Throwable(), connectionID);
						return;
					}
				
					// Synchronize traps are acted on only in batch: the session takes the
					// message's id as its UID and the file is synchronized.
					case 45: {
						if (session.isBatch()) {
							SynchronizeMessage synchronizeMessage = (SynchronizeMessage) msg;
							this.session.setUID(synchronizeMessage.getSessionID());
							setSynchMessageBatch(synchronizeMessage);
						}
						return;
					}

					default:
						// Just skip unexpected messages
						break;

					}
					
				} 
			}
			// Reached when breakpointCVMO is null or holds no break, end-of-task or synchronize
			// message.
			Logger.loggit(32, Messages.DebugTalker_20);
							
		} catch (ITException e) {
			more = false;
		} catch (Exception e) {
			Logger.logPacket(this, DebugTalker.class, new Throwable(), connectionID);
			Logger.loggit(e);
			more = false;
			waiting = false;			
		}
		
		// Batch listeners get an end-of-task event only when no message was handled above or
		// handling failed, because the handled cases return earlier.
		if ((session != null) && (session.isBatch())){
			// Tell the listeners that the batch task has ended
			CVMI cvmi = new CVMI();
			cvmi.addMessage(new EndTaskMessage());
			debugEvent event = new debugEvent(cvmi, this);
			session.fireDebugMessageListeners(event);
		}
	}
	
	/**
	 * Looks up the debug session if none is set yet and waits until no other talker owns it.
	 * @param sessionID - id of the session to look up
	 */
	private void setupSession(Integer sessionID){
		// A session already set (from the constructor or an earlier trap) is kept, and the
		// sessionID argument is then ignored.
		if (session == null) {
			session = debug.getSession(sessionID);
		}
			
		// Polls once per TIMEOUT while another talker owns the session and returns only when no
		// talker is set. Ownership is not taken here; callers call session.setTalker(this)
		// afterwards.
		if (session != null && session.getTalker() != null){
			if (!session.getTalker().equals(this)) {
				Logger.loggit(0, Messages.DebugTalker_21);
				
				while (session.getTalker() != null) {
					try {
						Thread.sleep(TIMEOUT);
					} catch (InterruptedException e) {
						;//do nothing
					}
				}									
								
				Logger.loggit(0, Messages.DebugTalker_22);
				return;
			}
		}			
	}

	@Override
	public void run() {
		// Each pass reads a pending trap first, then sleeps and checks the connection.
		while (more) {
			if (isWaiting()) {
				readFirstPacket();
			} 
				
			try {
				Thread.sleep(TIMEOUT);
				
				// The loop ends when the client is missing or disconnected, unless lastMessage
				// shows that a blocking reply was received since the last trap; an interrupt also
				// ends it.
				if (!((client != null) && (client.isConnected())) && (!lastMessage))
				{	// The connection is gone and no reply was received
					more = false;	
				}
			} catch (InterruptedException e) {
				more = false;
			}
		}
				
		Shutdown();
		
		// Shutdown() has just nulled client and cleared waiting, and more is false, so isActive() is
		// false here. A break still held for a session that is debugging means the connection was
		// lost; isWaiting() takes the lock first, so a step that ends this talker has cleared it.
		if (isWaiting() || (breakmessage != null && session != null && session.isDebugging())){		            
			sayGoodbye();
		}
						
		Logger.logPacket(this, DebugTalker.class, new Throwable(), connectionID);
		return;
 	}

	/**
	 * Returns a termination request only for an interactive session whose server still answers; it
	 * returns null when there is no session, the goodbye was already said, or the session was
	 * suspended.
	 */
	private CVMI sayGoodbye(){
		CVMI cvmi = null;
		
		if (session != null){
			
			if (!goodbyeSent){
				// Shutdown() comes first, so the client is closed and notifyExecute() below only
				// informs listeners without sending anything.
				Shutdown();
				goodbyeSent = true;
				Display.getDefault().asyncExec(new Runnable(){
					public void run() { 
						MessageDialog.openError( null, Messages.DebugTalker_25, Messages.DebugTalker_26);
					}	
				});
				if (session.isBatch()) {
					session.suspendSession();
				} else {
					ServerElement server = session.getServer();
					
					// A separate service connection is opened only to test whether the server is
					// active, and is closed right away.
					ServiceConnection connection = new ServiceConnection(server);
					boolean active = connection.isActive();
					connection.disconnect();
					if (active == false) {
						session.suspendSession();
					} else {							
						cvmi = new CVMI();
						try {
							TerminateProgramMessage message = new TerminateProgramMessage();
							// The request names the program of the held break.
							message.setProgram(getBreakmessage().getProgram());
							cvmi.addMessage(message);
							notifyExecute(cvmi);
						} catch (ITException e) {
							Logger.loggit(e);
						}						
					}
				}						
				
				// The run loop says goodbye on its own thread, where there is no active window.
				Display.getDefault().asyncExec(new Runnable(){
					public void run() {
						IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
						IWorkbenchPage page = window.getActivePage();

						try {
							IViewPart view = page.showView("com.ca.intertest.ui.views.debug");
							if (view instanceof IShowInTarget) {
								ShowInContext context = new ShowInContext(debugfile, null);
								((IShowInTarget) view).show(context);
							}
						}
						catch (Exception e){
							Logger.loggit(e);
						}
					}
				});
			}
		}
		return cvmi;
	}

	/**
	 * Finds or reloads the file for a program. With no DSN from the break, the server is asked for
	 * one. An empty DSN skips the lookup, so the file is always refreshed. A found file is reused
	 * when it equals prior_debugfile. Otherwise its stored date and time are compared with the
	 * break's: for a stored time of 1200 and a break time of 1201, the file is refreshed. When
	 * both match, the file is set to be monitored and reused.
	 */
	private debugFile getFile(String progid, boolean monitor, boolean post, int date, int time, String DSN, String reasonText) {		
		debugFile file = null;
		
		if (DSN == null || DSN.length() == 0) {
			DSN = getDSN(progid);
		}
		
		if (DSN.length() != 0) {
			file = session.getFile(progid);
			if ((file != null)&&(file.equals(prior_debugfile))){
				return prior_debugfile;				
			}
		}
		
		if (file == null) {			
			prior_debugfile = session.refreshFile(progid, DSN, true, post, true, date, time, reasonText);
		} else {
			// Found the program, but is the one we want?
			ResourceProperty store = file.getStore();
			int filedate = (Integer) Attribute.getValue("gt_m_jul", store);
			int filetime = (Integer) Attribute.getValue("gt_m_tim", store);
			
			if (filedate != date || filetime != time) {
				prior_debugfile = session.refreshFile(progid, DSN, true, true, post, date, time, reasonText);
			} else {
				file.setMonitor(true);
				prior_debugfile = file;
			}
		}
		
		return prior_debugfile;
	}
	
	/**
	 * Sends a synchronize request (submessage 5) for the program and blocks for the reply. A DSN
	 * is returned only when the first message with id 45 has exactly one protsym and that one is
	 * exact; every other case, including an error reply (which is displayed) and any exception,
	 * gives an empty string.
	 */
	private String getDSN(String progid){
		try{
			CVMI cvmi = new CVMI();
			SynchSymbolicMessage synchrequest = new SynchSymbolicMessage();
			synchrequest.setSubmessageID(5);
			synchrequest.setProgram(progid);
			cvmi.addMessage(synchrequest);
			CVMO cvmo = process(cvmi);
			if (cvmo.getErrorLevel() == 0) {
				for (DebugMessage message : cvmo.getMessages()) {
					if (message.getMessageID() == 45) {
						SynchronizeMessage synchmsg = (SynchronizeMessage) message;
						Logger.loggit(0, String.format("Synchronize %s in %s", synchmsg.getProgram(), session.getName())); //$NON-NLS-1$
						if (synchmsg.getProtsyms().size() == 1) {
							SynchronizeMessage.SynchProtsym prot = synchmsg.getProtsyms().get(0);
							if (prot.isExact()){
								return prot.getDSN();
							} else {
								return ""; //$NON-NLS-1$
							}
						} else {
							return ""; //$NON-NLS-1$
						}
					}
				} 
			} else {
				Connection.displayError(cvmo,Messages.DebugTalker_1);
				return ""; //$NON-NLS-1$
			}
		} catch (ITException e) {
			Logger.loggit(e);
			return ""; //$NON-NLS-1$
		} catch (Exception e) {
			Logger.loggit(e);			
			return ""; //$NON-NLS-1$
		} 
		return ""; //$NON-NLS-1$

	}
	
	/**
	 * May be called repeatedly. The finally block clears more, waiting and client even when
	 * disconnect throws, because the return in the catch still runs it.
	 */
	public void Shutdown() {
		
		if (session != null) {
			if (session.isBatch()){			
				((debugBatchSession)session).setSToken(null) ; 
			}
		}
		
		Logger.loggit(0, String.format(Messages.DebugTalker_27, connectionID));
		
		try {
			if (client!= null && client.isConnected()) {
				client.disconnect();
			}
		} catch (IOException e) {
			return;
		} finally {
			more = false;
			waiting = false;
			client = null;
		}
	}

	/**
	 * Overloads wrap one message in a CVMI; all are synchronized on the talker, so execute
	 * requests are handled one at a time.
	 */
	public synchronized void processExecute(ExecuteMessage message){
		_processExecute(message);
	}

	public synchronized void processExecute(BackStepMessage message){
		_processExecute(message);
	}
	
	private synchronized void _processExecute(DebugMessage message) {
		CVMI cvmi = new CVMI();
		cvmi.addMessage(message);
		processExecute(cvmi);
	}

	public synchronized void processExecute(CVMI cvmi) {
		CVMO cvmo = new CVMO();

		// Only logged: a trap still pending while a new command is sent.
		if (isWaiting()) {
			Logger.loggit(8, Messages.DebugTalker_29);
		}

		try {
			// Message ids 9, 17 and 22 are sent without waiting for a reply. All others block; in
			// batch the client is first set to trap the reply, and lastMessage keeps run() alive
			// after the client disconnects.
			short msgId = cvmi.getLastMessage().getMessageID();
			switch (msgId) {
			case 9:
			case 17:
			case 22:
				client.processNonBlocking(cvmi);
				break; 
			default:
				if (session.isBatch()) {
					client.setMessagetrap();
				}
				cvmo = client.processBlocking(cvmi);
				lastMessage = true;
				break;
			}
		} catch (Exception e) {
			Logger.loggit(e);
			// On a send failure, cvmi becomes the termination request or null, so listeners hear
			// of the termination instead of the failed command.
			cvmi = sayGoodbye();
			Shutdown();
		}
		

		// An error reply makes cvmi the termination request from sayGoodbye(). It is null when the
		// goodbye suspended the session or was already said, and then nothing is left to do.
		if (cvmo.getErrorLevel() != 0) {
			if (session != null) {
				cvmi = sayGoodbye();
			}
		}
		if (cvmi == null) {
			return;
		}

		DebugMessage cvmiMsg = cvmi.getMessage(1);
		if (cvmiMsg instanceof ExecuteMessage) {
			// For an execute message with a non-zero submessage, a status reply whose text has a
			// colon is shown as a warning and stops processing here. For example, "X: cannot step"
			// shows "cannot step".
			if (cvmiMsg.getSubmessageID() != 0) {
				// Show the warning carried by a status reply
				DebugMessage cvmoMsg = cvmo.getMessage(1);
				if (cvmoMsg instanceof IStatusMessage) {
					IStatusMessage statusMsg = (IStatusMessage) cvmoMsg;
					String text = statusMsg.getMessage();
					int ix = text.indexOf(":"); //$NON-NLS-N$
					if (ix != -1) {
						text = text.substring(ix + 1).trim();
						MessageDialog.openWarning(null, "Step Warning", text); //$NON-NLS-N$
						return;
					}
				}
			}
		}

		// CICS sessions end the talker after every command.
		if (session.isCICS()) {
			Shutdown();
		}

		// Clearing the break makes isActive() false and getBreakType() return -1 until the next
		// break arrives.
		breakmessage = null;

		notifyExecute(cvmi);
		
		if (session.isBatch()) {
			// The reply becomes the trap handled by the next readFirstPacket()
			cvmo.deleteStatusMessage();
			breakpointCVMO = cvmo;

			DebugMessage msg = cvmi.getMessage(1);
			// After ids 9, 17 and 22 the batch talker ends; any other command sets waiting so the
			// next pass of run() handles the stored reply.
			switch (msg.getMessageID()) {
			case 9:
			case 17:
			case 22:
				Shutdown();
				break;
			default:
				waiting = true;
				break;
			}
		}
	}

	/**
	 * Session listeners are fired before the current file's listeners.
	 */
	private void notifyExecute(CVMI cvmi) {
		debugEvent event = new debugEvent(cvmi, this);
		session.fireDebugMessageListeners(event);

		if (debugfile != null) {
			debugfile.fireDebugMessageListeners(event);
		}
	}
		
	// Not synchronized: the client sends one blocking request at a time, and a UI thread asking
	// here must not wait for the lock that processExecute holds while its listeners run syncExec.
	public CVMO process(CVMI cvmi) throws Exception {
				
		// A null or empty request returns null without sending, which also covers a null from
		// sayGoodbye() in the catch below.
		if (cvmi == null || cvmi.size() == 0) {
			return null;
		}
		Logger.DisplayPacket(cvmi, new Throwable());
		
		CVMO cvmo = null;
		try {
			cvmo = client.processBlocking(cvmi);
			// Status messages are handled with both request and reply before the reply is
			// returned.
			Connection.processStatusMessages(cvmi, cvmo);
		} catch (Exception e) {
			// On failure, the termination request is sent before the error is passed on to the
			// caller; when it cannot be sent (sayGoodbye() has closed the client), the caller still
			// gets this error.
			try {
				process(sayGoodbye());
			} catch (Exception goodbye) {
				e.addSuppressed(goodbye);
			}
			throw e;
		}
		
		return cvmo;
	}

	/**
	 * True only when the client is connected, the run loop has not ended and a break is held.
	 */
	public boolean isActive(){
		if ((client != null)&&(client.isConnected())&& more && breakmessage != null){
			return true;
		}else{
			return false;
		}		
	}
	
	public int getBreakType() {
		return breakmessage == null ? -1 : breakmessage.getSubmessageID();
	}

	public debugFile getDebugfile() {
		return debugfile;
	}

	public BreakMessage getBreakmessage() {
		return breakmessage;
	}

	/**
	 * Shares the lock with processExecute(), so a caller here waits until a running command has
	 * finished.
	 */
	public synchronized boolean isWaiting() {
		return waiting;
	}
	
	public BreakpointMarker getBpmarker() {
		return bpmarker;
	}
			
	@Override
	public String toString() {
		// The formatter is closed once the text is built.
		Formatter format = new Formatter();
		format.format(Messages.DebugTalker_30 , super.toString(),(client == null) ? Messages.DebugTalker_31 : Messages.DebugTalker_18);
		if (session != null) {
			format.format(Messages.DebugTalker_32, session.getName(), session.getUID());
		}
		String result = format.toString();
		format.close();						
		return result;
	}

	/**
	 * @return the breakpoint CVMO
	 */
	public CVMO getBreakpointCVMO() {
			return breakpointCVMO;
	}

	/**
	 * @param breakpointCVMO the breakpoint CVMO to set
	 */
	public void setBreakpointCVMO(CVMO breakpointCVMO) {
		this.breakpointCVMO = breakpointCVMO;
	}
	
	/**
	 * Builds a synchronizer from the trap's message and session, and sends its file
	 * synchronization request over the session's own connection, not this talker's client.
	 */
	private void setSynchMessageBatch(SynchronizeMessage snm) {

		String errorMsg = null;
		SynchSymbolic2 synch = null;
		try {
			synch = new SynchSymbolic2(snm, this.session, null);
		} catch (ITException e) {
			e.printStackTrace();
		}

		CVMI synchFileCVMI = synch.synchronizeFile(errorMsg);			
		this.session.getConnection().process(synchFileCVMI);


	}


}
