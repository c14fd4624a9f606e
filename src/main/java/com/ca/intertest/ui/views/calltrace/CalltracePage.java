/*
 * Keeps the call records from the project session's latest break packet in a list and shows each
 * one as a program and statement row. The constructor looks up the session once. createControl
 * registers the page as a session listener, fills the list from the talker's stored packet if the
 * session already stands at a break, and hands that same list to the viewer. Each event whose
 * packet carries a BreakMessage rebuilds the list from that packet on the UI thread and then
 * refreshes. The book sets itself on the page before createControl, which reads its widths and
 * view id.
 */
package com.ca.intertest.ui.views.calltrace;

import com.ca.intertest.debug.CVMO;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.IDebugListener;
import com.ca.intertest.debug.debugEvent;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.tools.BreakMessage;
import com.ca.intertest.tools.CallTraceListMessage;
import com.ca.intertest.tools.CallTraceListMessage.CallLogRecord;
import com.ca.intertest.tools.DebugMessage;
import com.ca.intertest.ui.actions.PositioninFileAction;

import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.part.Page;

/**
 * The call trace of the project's session: the calls that led to the last break (reply 37 of the
 * break packet), each with its program and statement.
 */
public class CalltracePage extends Page implements IDebugListener {
	static final String cacopyright = "Copyright \ufffd 2017 Example Corp";

	/**
	 * createControl uses this without a null check, so the project must already have a session
	 * when the page is built.
	 */
	private final debugSession session;
	/**
	 * This list is the viewer input. It is cleared and refilled in place and never replaced, so a
	 * plain refresh is enough to show new records.
	 */
	private final ArrayList<CallLogRecord> records = new ArrayList<CallLogRecord>();
	private TableViewer viewer;
	private CalltracePageBook pagebook;

	public CalltracePage(IProject project) {
		session = Debug.getInstance().getSession(project);
	}

	@Override
	public void createControl(Composite parent) {
		session.addDebugListener(this);
		Table table = new Table(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		for (int i = 0; i < CalltracePageBook.labels.length; i++) {
			TableColumn column = new TableColumn(table, CalltracePageBook.styles[i]);
			column.setText(CalltracePageBook.labels[i]);
			column.setWidth(pagebook.getWidth()[i]);
			column.setResizable(true);
		}
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setFont(JFaceResources.getTextFont());
		viewer = new TableViewer(table);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new CalltraceLabelProvider());
		// A page created while the program is stopped has missed that break's event, so it reads
		// the packet the talker kept.
		if (session.isAtBreakpoint())
			setRecords(session.getTalker().getBreakpointCVMO());
		// The input is set after the first fill, so the first paint already shows the records.
		viewer.setInput(records);

		PositioninFileAction position = new PositioninFileAction();
		position.init(pagebook);
		viewer.addDoubleClickListener(position);

		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		menuMgr.add(new Separator("additions")); //$NON-NLS-1$
		table.setMenu(menuMgr.createContextMenu(table));
		try {
			getSite().registerContextMenu(pagebook.getViewSite().getId(), menuMgr, viewer);
		} catch (Exception e) {
		}
		getSite().setSelectionProvider(viewer);
	}

	/**
	 * Takes the call trace of a break packet; a break without one empties the list.
	 */
	private void setRecords(CVMO cvmo) {
		// Records from every CallTraceListMessage in the packet are appended in message order.
		records.clear();
		for (DebugMessage message : cvmo.getMessages()) {
			if (message instanceof CallTraceListMessage)
				records.addAll(((CallTraceListMessage) message).getLogRecords());
		}
	}

	@Override
	public void debugEventOccured(final debugEvent event) {
		// Only response packets are considered; any other source leaves the list as it is.
		if (!(event.getSource() instanceof CVMO))
			return;
		final CVMO cvmo = (CVMO) event.getSource();
		// This scan only decides whether to update. The records themselves are read later, from
		// the same packet, on the UI thread.
		for (DebugMessage message : cvmo.getMessages()) {
			if (message instanceof BreakMessage) {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						// The event may be handled after the page's control is gone; the book then
						// rebuilds the control through refreshPage.
						if (viewer.getControl().isDisposed())
							return;
						setRecords(cvmo);
						viewer.refresh();
					}
				});
				// A packet holding several break messages still causes only one update.
				return;
			}
		}
	}

	@Override
	public Control getControl() {
		return viewer.getControl();
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	/** The page of a project is kept for its other listings (as the statement trace's), so a closed listing disposes nothing. */
	@Override
	public void dispose() {
	}

	public debugSession getSession() {
		return session;
	}

	/**
	 * The book checks this viewer's control to decide whether to rebuild the control or just
	 * refresh it.
	 */
	public TableViewer getViewer() {
		return viewer;
	}

	public void setPagebook(CalltracePageBook pagebook) {
		this.pagebook = pagebook;
	}

	private static class CalltraceLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			CallLogRecord record = (CallLogRecord) element;
			switch (columnIndex) {
			case CalltracePageBook.CALL_PROGRAM:
				return record.getProgram();
			case CalltracePageBook.CALL_STATEMENT:
				// Zero-padded to six digits like the listing's statement numbers, so 7 shows as
				// 000007.
				return String.format("%06d", record.getStatement()); //$NON-NLS-1$
			default:
				// Any other column index shows the record's own string form.
				return record.toString();
			}
		}
	}
}
