package com.ca.intertest.debug;

import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.server.Connection;
import com.ca.intertest.tools.BreakpointMessage;

import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This class processes the breakpoints for batch. A batch job takes requests only when it is
 * submitted (buildMonitoredList fills the submitted packet) and while it stands at a break, through
 * the session's talker; whatever is queued in between waits for the next break.
 */
class BatchQueueBreakpoints extends QueueBreakpoints {
	static final String cacopyright = "Copyright \u00a9 2017 Example Corp"; //$NON-NLS-1$

	BatchQueueBreakpoints(debugSession session) {
		super(session);
	}

	@Override
	protected synchronized void post(IProgressMonitor monitor) throws Exception {
		final DebugTalker talker = session.getTalker();
		// Without a job at a break nothing is sent, and the queued requests wait for the next
		// post.
		if (!session.isDebugging() || talker == null) {
			return;
		}
		final CVMI cvmi = new CVMI();
		buildMonitoredList(cvmi);
		// An empty request is not sent.
		if (cvmi.size() > 0) {
			final CVMO cvmo = talker.process(cvmi);
			Connection.displayError(cvmo, Messages.CICSQueueBreakpoints_0);
			postbreakpoints(cvmi, cvmo);
		}
	}

	/**
	 * Adds a monitor request for every queued file, then the queued breakpoints and settings.
	 */
	@Override
	public void buildMonitoredList(CVMI cvmi) {
		for (final debugFile file : monitors) {
			try {
				cvmi.addMessage(new MonitorMessage(file));
				if (!file.isMonitor()) {
					clearBreakpoints(file);
				}
			} catch (final Exception e) {
				Logger.loggit(e);
			}
		}
		// The list is emptied even of files that failed, so they are not tried again.
		monitors.clear();
		buildMessages(cvmi);
	}

	@Override
	protected void buildMessages(CVMI cvmi) {
		// Request breakpoints are removed from the pending list once queued, so each is sent only
		// once.
		for (final Iterator<BreakpointMarker> rbpit = rbps.iterator(); rbpit.hasNext();) {
			final BreakpointMarker item = rbpit.next();
			try {
				// getInstance always returns one message, so the first is the only one.
				cvmi.addMessage(BreakpointMessageFactory.getInstance(item)[0]);
				rbpit.remove();
			} catch (final Exception e) {
				// A request breakpoint that fails stays pending and is tried again on the next
				// post.
				Logger.loggit(e);
			}
		}
		for (final BreakpointMarker item : bkpts) {
			// A breakpoint the host rejected is skipped until a change to its marker marks it
			// valid again.
			if (!item.isValid()) {
				continue;
			}
			try {
				BreakpointMessage[] postits = BreakpointMessageFactory.getInstance(item);
				final BreakpointMessage postit = postits[0];
				// An unset of a breakpoint the host never had is not sent; a set of one the host
				// already has is not sent again.
				if (postit instanceof UnsetBreakpointMessage) {
					if (postit.getBreakpointID() == 0) {
						postits = null;
					} else {
						// The id is reset before the reply, so the marker already reads as not on
						// the host.
						item.setBreakpointID(0L);
					}
					final debugFile debugfile = session.getFile(item.getResource());
					if (debugfile != null) {
						debugfile.removeBreakpointMarker(item.getMarker());
					}
				} else if (postit.getBreakpointID() != 0) {
					postits = null;
				}
				if (postits != null) {
					for (final BreakpointMessage message : postits) {
						cvmi.addMessage(message);
					}
				}
			} catch (final Exception e) {
				Logger.loggit(e);
			}
		}
		// Failed and skipped breakpoints are dropped too; they are not tried again.
		bkpts.clear();
		for (final ExecutionCountsMessage item : counts) {
			cvmi.addMessage(item);
		}
		counts.clear();
		for (final SetBacktraceMessage message : traces) {
			cvmi.addMessage(message);
		}
		traces.clear();
		for (final SetBacktraceMessage message : datamonitor) {
			cvmi.addMessage(message);
		}
		datamonitor.clear();
		for (final BreakpointMarker marker : monitoroptions) {
			final MonitorOptionsMessage optionsmessage = new MonitorOptionsMessage(marker);
			// A disabled option the host knows becomes an unset request.
			if (!optionsmessage.isEnabled() && optionsmessage.hasOID()) {
				try {
					final UnsetBreakpointMessage unset = new UnsetBreakpointMessage(marker);
					if (unset.getBreakpointID() != 0) {
						cvmi.addMessage(unset);
					}
				} catch (final CoreException e) {
					Logger.loggit(e);
				}
			} else {
				cvmi.addMessage(optionsmessage);
			}
		}
		monitoroptions.clear();
	}

	/**
	 * @param force
	 *            queue even when the counts are off, to switch them off on the host
	 * @param subId
	 *            submessage: 1 on, 2 off
	 */
	@Override
	public void addExecutionCount(IDebug resource, boolean force, short subId) throws Exception {
		if (!session.isDebugging()) {
			return;
		}
		if (force || resource.isExecutionCount()) {
			final ExecutionCountsMessage msg = new ExecutionCountsMessage(resource);
			// A negative subId counts as 1, on.
			msg.setSubmessageID(subId < 0 ? 1 : subId);
			counts.add(msg);
		}
	}

	@Override
	public void addStatementTrace(IDebug resource, boolean force) throws Exception {
		if (!session.isDebugging()) {
			return;
		}
		if (force || resource.isStatementTrace()) {
			traces.add(new SetBacktraceMessage(resource, "back_trace")); //$NON-NLS-1$
		}
	}

	/**
	 * The data monitor records what the statement trace collects, so it is switched on only while
	 * the session traces statements.
	 */
	@Override
	public void addDataMonitor(IDebug resource, boolean force) throws Exception {
		if (!session.isDebugging()) {
			return;
		}
		// && binds tighter than ||, so force queues the data monitor even without the statement
		// trace.
		if (force || resource.isDataMonitor() && session.isDataMonitorOK()) {
			datamonitor.add(new SetBacktraceMessage(resource, "data_monitor")); //$NON-NLS-1$
		}
	}
}
