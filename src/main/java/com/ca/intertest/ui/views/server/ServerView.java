/*
 * Shows the servers held by the ServerList singleton in a four-column table and keeps the table
 * current. createPartControl builds the columns, gives the viewer the list's server elements
 * through an ArrayContentProvider and registers the view as a property change listener; dispose
 * removes that listener. Each change event schedules a refresh on the UI thread. The viewer is the
 * site's selection provider, so the double-click action and the context menu contributions act on
 * the selected rows.
 */
package com.ca.intertest.ui.views.server;

import com.ca.intertest.server.ServerElement;
import com.ca.intertest.server.ServerList;
import com.ca.intertest.ui.actions.UpdateServerAction;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.part.ViewPart;

/**
 * The server view: one row per server of the ServerList with its name, host, port and status.
 * It follows the ServerList events (which include those of every server), a double-click edits
 * the server, and actions are contributed to its context menu through plugin.xml.
 */
public class ServerView extends ViewPart implements IPropertyChangeListener {

	static final String cacopyright = "Copyright \ufffd 2017 Example Corp"; //$NON-NLS-1$

	/**
	 * labels and widths are parallel arrays read by the same index in createPartControl, so both
	 * must keep the same length and order, and that order must match the column cases in
	 * getColumnText.
	 */
	private static final String[] labels = { "Name", "Host", "Port", "Status" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private static final int[] widths = { 120, 160, 60, 240 };

	private TableViewer viewer;

	/**
	 * Turns a ServerElement into the text of one cell by column index; no column has an image.
	 */
	private static class ServerLabelProvider extends LabelProvider implements ITableLabelProvider {
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			ServerElement server = (ServerElement) element;
			switch (columnIndex) {
			case 0:
				return server.getName();
			case 1:
				return server.getHostname();
			case 2:
				return Integer.toString(server.getPort());
			// Every index past 2, which here is only the fourth column, shows the status text.
			default:
				return server.getStatusText();
			}
		}
	}

	@Override
	public void createPartControl(Composite parent) {
		viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		Table table = viewer.getTable();
		for (int i = 0; i < labels.length; i++) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(labels[i]);
			column.setWidth(widths[i]);
		}
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new ServerLabelProvider());
		viewer.setInput(ServerList.getInstance().getServerElements());
		// The listener is registered only after the input is set; dispose removes it.
		ServerList.getInstance().addPropertyChangeListener(this);
		// With the viewer as selection provider, the context menu contributions and other
		// workbench parts see the selected servers.
		getSite().setSelectionProvider(viewer);

		UpdateServerAction update = new UpdateServerAction();
		// init must run before the action is hooked up, so that it has this view when a
		// double-click arrives.
		update.init(this);
		viewer.addDoubleClickListener(update);

		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		// The MB_ADDITIONS separator is the slot where contributions registered with
		// registerContextMenu add their actions.
		menuMgr.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		Menu menu = menuMgr.createContextMenu(table);
		table.setMenu(menu);
		getSite().registerContextMenu(menuMgr, viewer);
	}

	public TableViewer getViewer() {
		return viewer;
	}

	/**
	 * A server was added, removed or changed (status text included); events may come from any
	 * thread.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// asyncExec runs the refresh on the UI thread, where SWT widgets may be touched. The
		// isDisposed check covers a view that was closed before the queued runnable ran.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (!viewer.getControl().isDisposed())
					viewer.refresh();
			}
		});
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		// Removing the listener before super.dispose stops new events from queueing refreshes for
		// a closed view.
		ServerList.getInstance().removePropertyChangeListener(this);
		super.dispose();
	}
}
