package com.ca.intertest.debug;

import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Snapshot;
import com.ca.intertest.server.BatchConnection;
import com.ca.intertest.server.Connection;
import com.ca.intertest.tools.BreakpointMessage;
import com.ca.intertest.tools.HexUtil;
import com.ca.intertest.tools.ITException;
import com.ca.intertest.tools.ListQueueMessage;
import com.ca.intertest.tools.TerminateProgramMessage;
import com.ca.intertest.tools.TerminateSessionMessage;

import java.util.ArrayList;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Class which implements a Debug Session for batch.
 * <p>
 * The statement trace, execution counts and data monitor settings of a batch session are kept
 * in the project store ("back_trace", "execution_counts", "data_monitor"). The job talks to the
 * session through the talker while it stands at a break.
 */
public class debugBatchSession extends debugSession {

	static final String cacopyright = "Copyright \u00a9 2017 Example Vendor"; //$NON-NLS-1$

	private static final String STATEMENT_TRACE = "back_trace"; //$NON-NLS-1$
	private static final String DATA_MONITOR = "data_monitor"; //$NON-NLS-1$
	private static final String EXECUTION_COUNT = "execution_counts"; //$NON-NLS-1$

	/**
	 * The session token of the job attached to (12 bytes), null when there is none.
	 */
	private byte[] sToken = null;

	public debugBatchSession(IProject resource, Debug debug) throws ITException, CoreException {
		super(resource, debug);
		// The session hears its own requests and replies to keep the statement trace.
		addDebugListener(this);
	}

	@Override
	protected QueueBreakpoints getQueue() {
		// Made on first use and then kept, so requests queued before a post are not lost.
		if (queue == null) {
			queue = new BatchQueueBreakpoints(this);
		}
		return queue;
	}

	@Override
	public boolean isBatch() {
		return true;
	}

	@Override
	public boolean isCICS() {
		return false;
	}

	@Override
	public String getProjectType() {
		return "BATCH"; //$NON-NLS-1$
	}

	@Override
	public String getType() {
		return "batch"; //$NON-NLS-1$
	}

	public byte[] getSToken() {
		return sToken;
	}

	public void setSToken(byte[] sToken) {
		this.sToken = sToken;
	}

	/**
	 * The data sets the listings of the session's programs come from (their "dsn"), and the
	 * Endevor listing library of the settings, each once. The job reads the symbolic information
	 * of its programs from them.
	 */
	public ArrayList<String> getProtsymlist() {
		final ArrayList<String> list = new ArrayList<String>();
		for (final debugFile file : debugfiles.values()) {
			addProtsym(list, file.getStore().getString("dsn")); //$NON-NLS-1$
		}
		addProtsym(list, store.getString("protsymEndevor")); //$NON-NLS-1$
		return list;
	}

	private static void addProtsym(ArrayList<String> list, String dsn) {
		// Names are trimmed before the duplicate check, so " A.LIST" and "A.LIST" count once;
		// blank names are skipped.
		if (dsn != null && dsn.trim().length() > 0 && !list.contains(dsn.trim())) {
			list.add(dsn.trim());
		}
	}

	/**
	 * Asks the server to interrupt the running job, which then stops at its next statement. The
	 * request goes on a connection of its own, because the talker's connection is waiting for that
	 * break: a ListQueueMessage with submessage 2 (attention), the session id, the user and the
	 * job's session token at columns 24-48 of the selection, as in the server's queue list.
	 */
	public void interrupJob() {
		// A new connection each time; it is disconnected even when connecting or sending fails.
		final BatchConnection attention = new BatchConnection(getServer());
		try {
			if (attention.connect(true)) {
				final ListQueueMessage message = new ListQueueMessage();
				message.setSubmessageID(2);
				message.setUID(getUID());
				message.setUserid(getServer().getUser());
				// %24s of an empty string gives 24 blanks, so the token's hex text starts at
				// column 24.
				message.setSelection(String.format("%24s%s", "", HexUtil.toHex(sToken))); //$NON-NLS-1$ //$NON-NLS-2$
				final CVMI cvmi = new CVMI();
				cvmi.addMessage(message);
				Connection.displayError(attention.process(cvmi), null);
			}
		} catch (final Exception e) {
			Logger.loggit(e);
		}
		attention.disconnect();
	}

	/**
	 * Marks the session debugging; the host assigns new ids to every breakpoint in this run.
	 */
	@Override
	public void setDebug() {
		// The queue's post sends nothing unless this flag is set.
		debugging = true;
		for (final debugFile file : debugfiles.values()) {
			if (file.getResource().exists()) {
				for (final BreakpointMarker breakpoint : file.getBreakpointmarkers()) {
					// Ids from an earlier run would make the queue skip these breakpoints as
					// already set.
					breakpoint.setBreakpointID(0);
				}
			}
		}
	}

	/**
	 * Queues what the job is submitted with: the request breaks of the project, a monitor request
	 * for every monitored program with its data monitor, and the session's statement trace and
	 * execution counts. The breakpoints of a program follow when the job first enters it.
	 */
	@Override
	public void buildBreakpointQueue() {
		addRBPBreakpoints();
		for (final debugFile file : getMonitored(true)) {
			try {
				addMonitor(file);
				addDataMonitor(file, false);
			} catch (final Exception e) {
				Logger.loggit(e);
			}
		}
		try {
			addStatementTrace(this, false);
			// Submessage 1 switches the execution counts on.
			addExecutionCount(this, false, (short) 1);
		} catch (final Exception e) {
			Logger.loggit(e);
		}
	}

	/**
	 * Leaves the job to run on without the debugger: the views are told the session ends and the
	 * talker's connection is closed; nothing is sent to the job.
	 */
	@Override
	public synchronized void suspendSession() {
		if (isDebugging()) {
			final CVMI request = new CVMI();
			// This message is only fired to the listeners, never sent to the job.
			request.addMessage(new TerminateSessionMessage());
			final debugEvent event = new debugEvent(request, null);
			fireDebugMessageListeners(event);
			for (final debugFile file : getMonitored(true)) {
				// The views of each monitored program hear the same event.
				file.fireDebugMessageListeners(event);
			}
			resetDebug();
		}
	}

	/**
	 * Ends the job: a job standing at a break is terminated (TerminateProgramMessage through the
	 * talker), then the session stops debugging.
	 */
	@Override
	public void endSession() {
		if (isDebugging()) {
			final DebugTalker active = getTalker();
			if (active != null) {
				try {
					final CVMI cvmi = new CVMI();
					final TerminateProgramMessage message = new TerminateProgramMessage();
					// The program named is the one in the talker's break message, where the job
					// stands.
					message.setProgram(active.getBreakmessage().getProgram());
					cvmi.addMessage(message);
					active.processExecute(cvmi);
				} catch (final ITException e) {
					// A failed terminate is logged; the session stops debugging all the same.
					Logger.loggit(e);
				}
			}
			resetDebug();
		}
	}

	/**
	 * Removes the breakpoints of the monitored programs from the job standing at a break.
	 */
	@Override
	public void sendUnsetBreakpointsMessages() {
		final CVMI cvmi = new CVMI();
		for (final debugFile file : getMonitored(true)) {
			if (file.exists()) {
				for (final BreakpointMarker breakpoint : file.getBreakpointmarkers()) {
					try {
						for (final BreakpointMessage message : BreakpointMessageFactory.getUnsetBPMessage(breakpoint)) {
							cvmi.addMessage(message);
						}
						// A marker whose request could not be built keeps its id.
						breakpoint.setBreakpointID(0);
					} catch (final Exception e) {
						Logger.loggit(e);
					}
				}
			}
		}
		// Nothing is sent when no breakpoint had an id or no job stands at a break.
		processAtBreak(cvmi);
	}

	/**
	 * Stops the monitoring of the monitored programs in the job standing at a break.
	 */
	@Override
	public void sendUnsetMonitorMessages() {
		final CVMI cvmi = new CVMI();
		for (final debugFile file : getMonitored(true)) {
			if (file.exists()) {
				try {
					final MonitorMessage message = new MonitorMessage(file);
					// Sending the monitor request disabled stops the monitoring.
					message.setEnabled(false);
					cvmi.addMessage(message);
				} catch (final Exception e) {
					Logger.loggit(e);
				}
				for (final BreakpointMarker breakpoint : file.getBreakpointmarkers()) {
					// With the ids dropped, the breakpoints are sent again if the program is
					// monitored again.
					breakpoint.setBreakpointID(0);
				}
			}
		}
		processAtBreak(cvmi);
	}

	private void processAtBreak(CVMI cvmi) {
		final DebugTalker active = getTalker();
		if (cvmi.size() > 0 && active != null) {
			try {
				Connection.displayError(active.process(cvmi), null);
			} catch (final Exception e) {
				Logger.loggit(e);
			}
		}
	}

	/**
	 * A batch job's breakpoints end with the job, so a snapshot of an earlier run holds nothing to
	 * clear on the host.
	 */
	@Override
	public void postSnapshot(Snapshot snapshot, boolean force) {
	}

	/**
	 * User exits exist in CICS only.
	 */
	@Override
	public String[] getUEXIT(boolean monitor) {
		return new String[0];
	}

	@Override
	public boolean isStatementTrace() {
		return store.getBoolean(STATEMENT_TRACE);
	}

	@Override
	public void setStatementTrace(boolean statementTrace) {
		setSetting(STATEMENT_TRACE, statementTrace);
	}

	@Override
	public boolean isDataMonitor() {
		return store.getBoolean(DATA_MONITOR);
	}

	@Override
	public void setDataMonitor(boolean dataMonitor) {
		setSetting(DATA_MONITOR, dataMonitor);
	}

	@Override
	public boolean isExecutionCount() {
		return store.getBoolean(EXECUTION_COUNT);
	}

	@Override
	public void setExecutionCount(boolean executionCount) {
		setSetting(EXECUTION_COUNT, executionCount);
	}

	private void setSetting(String key, boolean value) {
		store.setValue(key, value);
		// Saved at once, so the setting is kept in the project store across sessions.
		store.save();
	}

	/**
	 * The data monitor records what the statement trace collects.
	 */
	@Override
	public boolean isDataMonitorOK() {
		return isStatementTrace();
	}

	/**
	 * @return an enabled break on entry (IDebug.ENTRY_RBP) on the project, which stops in every
	 *         program
	 */
	@Override
	public boolean hasInitialBreakpoint() {
		try {
			// Only markers on the project itself count: no subtypes, and none of those on its
			// listing files.
			for (final IMarker marker : getResource().findMarkers("com.ca.intertest.breakpoint.rbp", false, //$NON-NLS-1$
					IResource.DEPTH_ZERO)) {
				// A missing cmd reads as 0 and a missing enabled flag as disabled.
				if (marker.getAttribute("cmd", 0) == ENTRY_RBP && marker.getAttribute("BREAKPOINT_ENABLED", false)) { //$NON-NLS-1$ //$NON-NLS-2$
					return true;
				}
			}
		} catch (final CoreException e) {
			// Markers that cannot be read count as no initial breakpoint.
			Logger.loggit(e);
		}
		return false;
	}

	/**
	 * Requests sent are kept as trace info, replies received as the trace log.
	 */
	@Override
	public void debugEventOccured(debugEvent event) {
		final Object obj = event.getSource();
		// Events with any other source are ignored.
		if (obj instanceof CVMI) {
			setTraceInfo((CVMI) obj);
		} else if (obj instanceof CVMO) {
			setTraceLog((CVMO) obj);
		}
	}
}
