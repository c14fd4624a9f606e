/*
 * Drains the breakpoint, execution-count, trace, data-monitor and monitor-option requests queued
 * by the base class into CICS request batches and sends them over the session's CICS connection.
 * post walks the monitored files and, for each, sends a monitor request through processMonitored
 * or processComposite, then lets buildMessages empty the queues into a CVMI that starts with a
 * signon and init header. A batch is sent only when it holds more than those two header messages,
 * and the reply is passed to postbreakpoints. A final batch after the loop carries whatever is
 * still queued.
 */
package com.ca.intertest.debug;

import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.server.CICSConnection;
import com.ca.intertest.server.Connection;
import com.ca.intertest.tools.BreakpointMessage;
import com.ca.intertest.tools.CompositeListMessage;
import com.ca.intertest.tools.DebugMessage;
import com.ca.intertest.tools.ITException;
import com.ca.intertest.tools.SynchSymbolicMessage;
import com.ca.intertest.tools.SynchronizeMessage;
import com.ca.intertest.wizards.CompositeSetupPage;
import com.ca.intertest.wizards.CompositeSetupWizard;
import com.ca.intertest.wizards.IntertestWizardDialog;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

/**
 * This class processes the breakpoints for CICS
 */
public class CICSQueueBreakpoints extends QueueBreakpoints {
	static final String cacopyright = "Copyright \ufffd 2017 Example Corp"; //$NON-NLS-1$

	/**
	 * Slot 0 holds the signon message and slot 1 the init message, rebuilt on every post;
	 * getsynchroInfo reuses slot 0, so it depends on post having filled it.
	 */
	private DebugMessage[] header = new DebugMessage[2];
	private CICSConnection connection = null;

	public CICSQueueBreakpoints(debugSession session) {
		super(session);
		// The cast fails with ClassCastException if the session does not hold a CICSConnection.
		this.connection = (CICSConnection) session.getConnection();
	}

	@Override
	protected synchronized void post(IProgressMonitor progressMonitor) throws Exception {
		// Read again from the session on each post rather than relying on the value taken in the
		// constructor.
		this.connection = (CICSConnection) session.getConnection();
		if (session.isDebugging()) {
			CVMO cvmo = new CVMO();
			CVMI cvmi = new CVMI();
			this.header[0] = new SignonMessage(session.getServer());
			this.header[1] = new InitMessage(this.session);
			if (this.connection != null) {
				// Iterates over an array snapshot of monitors, which is cleared only after the
				// loop.
				debugFile[] items = monitors.toArray(new debugFile[monitors.size()]);
				for (debugFile item : items) {
					if (progressMonitor != null)
						progressMonitor.subTask(item.getName());
					// The monitor request is skipped when the connection cannot be opened, but
					// queued breakpoints are still built below.
					if (this.connection.connect(true)) {
						connection.setFile(item);
						if (item.isModule()) {
							cvmi.setMessages(this.header);
							processMonitored(item, cvmi);
						} else if (item.isMainModule()) {
							cvmi.setMessages(this.header);
							processComposite(item, cvmi);
						}
					}
					// The header is set again before buildMessages, so the batch starts from the
					// signon and init messages.
					cvmi.setMessages(this.header);
					buildMessages(cvmi);
					// A size above 2 means buildMessages added at least one message beyond the two
					// header messages; a header-only batch is never sent.
					if (cvmi.size() > 2 && this.connection.connect(true)) {
						cvmo = this.connection.process(cvmi);
						Connection.displayError(cvmo, Messages.CICSQueueBreakpoints_0);
						postbreakpoints(cvmi, cvmo);
						this.connection.terminateCICSSession();
					}
					if (progressMonitor != null)
						progressMonitor.worked(1);
				}
			}
			// After the per-file loop, breakpoints queued for files no longer monitored are
			// flushed in one final batch; without a connection they stay queued.
			monitors.clear();
			cvmi.setMessages(this.header);
			if (this.connection != null)
				buildMessages(cvmi);
			if (cvmi.size() > 2 && this.connection.connect(true)) {
				cvmo = this.connection.process(cvmi);
				Connection.displayError(cvmo, Messages.CICSQueueBreakpoints_1);
				postbreakpoints(cvmi, cvmo);
				this.connection.terminateCICSSession();
			}
		}
	}

	/**
	 * Process the composite.  Display the pop up for the composite module, or send a monitor request for the program
	 * 
	 * @param file	debugFile instance
	 * @param cvmi	instance of the CVMI to send messages
	 */
	private void processComposite(debugFile file, CVMI cvmi) {
		// When the file is monitored, its breakpoints are queued and the setup wizard is scheduled
		// with asyncExec, so this method returns before the user answers. Otherwise a monitor
		// request is sent and the reply decides the outcome.
		try {
			CVMO cvmo = new CVMO();
			boolean result = true;
			if (file.isMonitor()) {
				addBreakpoints(file);
				final debugFile dbFile = file;
				CompositeSetupWizard wizard = new CompositeSetupWizard(dbFile, CompositeSetupPage.CompositeType.STANDARD, null, false);
				final IntertestWizardDialog dialog = new IntertestWizardDialog(null, wizard);
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						dialog.create();
						// On OK, the file plus every monitored file whose name starts with its
						// prefix are marked entered, or their breakpoints are cleared if the file
						// is no longer monitored.
						boolean result = dialog.open() == Window.OK;
						if (result) {
							ArrayList<debugFile> files = new ArrayList<debugFile>();
							files.add(dbFile);
							String prefix = dbFile.getPrefix();
							for (debugFile item : session.getMonitored(true))
								if (item.getName().startsWith(prefix))
									files.add(item);
							for (debugFile item : files)
								if (dbFile.isMonitor())
									item.setEntered(dbFile.isMonitor());
								else
									clearBreakpoints(item);
						} else {
							// Cancelling the wizard turns monitoring off for the file.
							dbFile.setMonitor(false, false);
						}
					}
				});
				return;
			}
			cvmi.addMessage(new MonitorMessage(file));
			cvmo = this.connection.process(cvmi);
			Connection.displayError(cvmo, Messages.CICSQueueBreakpoints_2);
			// An error level below 8 counts as success; 8 or above turns monitoring off for the
			// file.
			result = cvmo.getErrorLevel() < 8;
			if (result) {
				ArrayList<debugFile> files = new ArrayList<debugFile>();
				files.add(file);
				String prefix = file.getPrefix();
				for (debugFile item : this.session.getMonitored(true))
					if (item.getName().startsWith(prefix))
						files.add(item);
				for (debugFile item : files)
					if (file.isMonitor())
						item.setEntered(file.isMonitor());
					else
						this.clearBreakpoints(item);
			} else {
				file.setMonitor(false, false);
			}
		} catch (Exception e) {
			Logger.loggit(e);
		}
	}

	/**
	 * Process the monitored file.  Set breakpoints in all of the modules.
	 * @param file	debugFile to process
	 * @param cvmi	instance of the CVMI to send messages
	 */
	private void processMonitored(debugFile file, CVMI cvmi) {
		try {
			// A submodule that is not monitored gets no monitor message, so the request carries
			// only the header.
			if (file.isMonitor() || !file.isSubModule()) {
				cvmi.addMessage(new MonitorMessage(file));
			}
			CVMO cvmo = this.connection.process(cvmi);
			Connection.displayError(cvmo, Messages.CICSQueueBreakpoints_3);
			if (cvmo.getErrorLevel() < 8) {
				if (file.isMonitor()) {
					// Non-programs never need symbolic synchronization; for a program, sync is
					// requested unless the reply held message 41, which is handled by the
					// composite wizard.
					boolean synched = !file.isProgram();
					for (DebugMessage msg : cvmo.getMessages()) {
						switch (msg.getMessageID()) {
						// Message 41 carries the composite section list and opens a modal wizard.
						case 41:
							processCompositeMap(msg, file);
							synched = true;
							break;

						default:
							break;
						}
					}
					// Example: a monitored program whose reply has no message 41 leaves synched
					// false, so getsynchroInfo runs before its breakpoints are queued.
					if (!synched)
						getsynchroInfo(file);
					addBreakpoints(file);
					if (file.isExecutionCount())
						addExecutionCount(file, false, (short) 1);
					if (file.isStatementTrace()) {
						addStatementTrace(file, false);
						if (file.isDataMonitor())
							addDataMonitor(file, false);
					}
					file.setEntered(file.isMonitor());
				} else {
					clearBreakpoints(file);
				}
			} else
				file.setMonitor(false, false);
			// Each monitor request gets its own CICS session, which is closed here whatever the
			// outcome.
			this.connection.terminateCICSSession();
		} catch (Exception e) {
			Logger.loggit(e);
		}
	}

	/**
	 * Process the composite list
	 * @param msg	the composite list message
	 * @param file	the debugFile which contains the composite map
	 */
	private void processCompositeMap(DebugMessage msg, debugFile file) {
		CompositeListMessage compmsg = (CompositeListMessage) msg;
		boolean result = true;
		final CompositeSetupWizard wizard = new CompositeSetupWizard(file, CompositeSetupPage.CompositeType.PRELOADED,
				compmsg.getCSects(), false);
		// A one-element array lets the runnable hand the dialog result back to this thread.
		final boolean[] ok = new boolean[1];
		// post() runs in a job: the dialog needs the UI thread
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				IntertestWizardDialog dialog = new IntertestWizardDialog(null, wizard);
				dialog.create();
				ok[0] = dialog.open() == Window.OK;
			}
		});
		result = ok[0];
		if (result) {
			ArrayList<debugFile> files = new ArrayList<debugFile>();
			files.add(file);
			String prefix = file.getPrefix();
			// Every monitored file whose name starts with the composite file's prefix is treated
			// as part of the composite.
			for (debugFile item : this.session.getMonitored(true))
				if (item.getName().startsWith(prefix))
					files.add(item);
			for (debugFile item : files) {
				item.setEntered(file.isMonitor());
				try {
					addBreakpoints(item);
					if (file.isExecutionCount())
						addExecutionCount(file, false, (short) 1);
					if (file.isStatementTrace()) {
						addStatementTrace(file, false);
						if (file.isDataMonitor() && this.session.isDataMonitorOK())
							addDataMonitor(file, false);
					}
				} catch (Exception e) {
					Logger.loggit(e);
				}
			}
		}
	}

	/**
	 * Construction of the breakpoint messages
	 * @param cvmi	instance of the CVMI the messages are added to
	 */
	@Override
	protected void buildMessages(CVMI cvmi) {
		// Request breakpoints are removed from the pending list once queued, so each is sent only
		// once.
		for (Iterator<BreakpointMarker> rbpit = rbps.iterator(); rbpit.hasNext();) {
			BreakpointMarker item = rbpit.next();
			try {
				// Only the first message the factory returns is used, and it must be a
				// RequestBreakpointMessage.
				BreakpointMessage[] messages = BreakpointMessageFactory.getInstance(item);
				RequestBreakpointMessage message = (RequestBreakpointMessage) messages[0];
				if (message != null) {
					cvmi.addMessage(message);
					// A marker whose message could not be built stays in rbps and is tried again
					// on the next call.
					rbpit.remove();
				}
			} catch (Exception e) {
				Logger.loggit(e);
			}
		}
		for (BreakpointMarker item : this.bkpts) {
			if (item.isValid()) {
				try {
					BreakpointMessage[] postits = BreakpointMessageFactory.getInstance(item);
					BreakpointMessage postit = postits[0];
					// An unset with ID 0 has nothing to remove on the host and is dropped.
					// Otherwise the ID is reset to 0 and the marker is removed from its file.
					if (postit instanceof UnsetBreakpointMessage) {
						if (postit.getBreakpointID() == 0)
							postits = null;
						else
							item.setBreakpointID(0);
						debugFile debugfile = this.session.getFile(item.getResource());
						debugfile.removeBreakpointMarker(item.getMarker());
					} else if (postit.getBreakpointID() != 0)
						postits = null;
					if (postits != null)
						for (BreakpointMessage msg : postits)
							cvmi.addMessage(msg);
				} catch (Exception e) {
					Logger.loggit(e);
				}
			}
		}
		// Invalid markers are dropped here without being sent.
		this.bkpts.clear();
		for (ExecutionCountsMessage item : this.counts) {
			cvmi.addMessage(item);
		}
		this.counts.clear();
		for (SetBacktraceMessage message : this.traces)
			cvmi.addMessage(message);
		this.traces.clear();
		for (SetBacktraceMessage message : this.datamonitor)
			cvmi.addMessage(message);
		this.datamonitor.clear();
		for (BreakpointMarker marker : this.monitoroptions) {
			MonitorOptionsMessage optionsmessage = new MonitorOptionsMessage(marker);
			// A disabled option that has an OID becomes an unset request, sent only if its
			// breakpoint ID is non-zero; every other option is sent as a MonitorOptionsMessage.
			if (!optionsmessage.isEnabled() && optionsmessage.hasOID())
				try {
					UnsetBreakpointMessage unset = new UnsetBreakpointMessage(marker);
					if (unset.getBreakpointID() != 0)
						cvmi.addMessage(unset);
				} catch (CoreException e) {
					Logger.loggit(e);
				}
			else
				cvmi.addMessage(optionsmessage);
		}
		monitoroptions.clear();
	}

	/**
	 * Add execution counts for delete or create.
	 * @param resource	IDebug instance to add execution count to
	 * @param force		true to add the count even if resource.isExecutionCount() is false
	 * @param subId		debugMessage submessage id, a negative value uses sub 1
	 */
	@Override
	public void addExecutionCount(IDebug resource, boolean force, short subId) throws Exception {
		if (resource instanceof debugSession || !this.session.isDebugging())
			return;
		if (force || resource.isExecutionCount()) {
			ExecutionCountsMessage msg = new ExecutionCountsMessage(resource);
			// Example: a subId of -1 becomes submessage 1, while 3 is kept as 3.
			if (subId < 0)
				msg.setSubmessageID(1);
			else
				msg.setSubmessageID(subId);
			this.counts.add(msg);
		}
	}

	@Override
	public void addStatementTrace(IDebug resource, boolean force) throws Exception {
		// The force argument does not bypass the isStatementTrace check here.
		if (resource instanceof debugSession || !session.isDebugging() || !resource.isStatementTrace())
			return;
		traces.add(new SetBacktraceMessage(resource, "back_trace")); //$NON-NLS-1$
	}

	@Override
	public void addDataMonitor(IDebug resource, boolean force) throws Exception {
		// Data monitoring is queued only for a resource that also has statement trace enabled.
		if (resource instanceof debugSession || !session.isDebugging() || !resource.isDataMonitor()
				|| !resource.isStatementTrace())
			return;
		// When the session does not allow data monitoring, a warning naming the terminal and user
		// IDs is logged at level 4 and nothing is queued.
		if (!this.session.isDataMonitorOK()) {
			String message = String.format(Messages.CICSQueueBreakpoints_6, ((debugCICSSession) this.session).getTermID(),
					((debugCICSSession) this.session).getUserID());
			Logger.loggit(4, message);
			return;
		}
		datamonitor.add(new SetBacktraceMessage(resource, "data_monitor")); //$NON-NLS-1$
	}

	@Override
	public void buildMonitoredList(CVMI cvmi) {
	}

	private void getsynchroInfo(debugFile file) {
		CVMO cvmo = null;
		// Uses its own CVMI holding only the signon message and the sync request, separate from
		// the batch being built in post.
		CVMI cvmi = new CVMI();
		try {
			if (this.connection.connect(false)) {
				try {
					cvmi.addMessage(this.header[0]);
					SynchSymbolicMessage synchrequest = new SynchSymbolicMessage();
					synchrequest.setSubmessageID(5);
					synchrequest.setProgram(file.getName());
					cvmi.addMessage(synchrequest);
				} catch (ITException e) {
					return;
				}
				cvmo = this.connection.process(cvmi);
				// Any non-zero error level shows the error and returns without reading the reply.
				if (cvmo.getErrorLevel() != 0) {
					// Display error message and quit
					Connection.displayError(cvmo, Messages.CICSQueueBreakpoints_4);
					return;
				}
				for (DebugMessage message : cvmo.getMessages()) {
					// Only the first message with ID 45 is used, as a SynchronizeMessage.
					if (message.getMessageID() == 45) {
						refreshFile(file, message);
						break;
					}
				}
			} else
				return;
		} catch (Exception e) {
			Logger.loggit(e);
			return;
		}
		this.connection.terminateCICSSession();
	}

	private void refreshFile(debugFile file, DebugMessage message) {
		SynchronizeMessage synchmsg = (SynchronizeMessage) message;
		Logger.loggit(0, String.format("Synchronize %s in %s", synchmsg.getProgram(), this.session.getName())); //$NON-NLS-1$
		// The session file is refreshed only when the reply lists exactly one protsym and it is an
		// exact match, using its DSN, date and time.
		if (synchmsg.getProtsyms().size() == 1) {
			SynchronizeMessage.SynchProtsym prot = synchmsg.getProtsyms().get(0);
			if (prot.isExact()) {
				file = this.session.refreshFile(synchmsg.getProgram(), prot.getDSN(), true, false, false, prot.getDate(),
						prot.getTime(), "CICSQueueBreakpoints"); //$NON-NLS-1$
			}
		}
	}
}
