/*
 * Shows the breakpoint markers of one listing file in a four-column table and keeps the table
 * current through workspace change events. BreakpointPageBook builds the page by calling initPage,
 * then setPagebook, then createControl; that order matters because createControl reads the book's
 * pixel column widths and view id. On each refresh the content provider asks the file for its
 * markers again, and the label provider turns each marker into statement, kind, state and
 * description texts. A POST_CHANGE listener added in createControl schedules a refresh on the UI
 * thread whenever a breakpoint marker of the editor's file changes, and dispose removes that
 * listener.
 */
package com.ca.intertest.ui.views.breakpoint;

import com.ca.intertest.common.Logger;
import com.ca.intertest.ui.actions.PositioninFileAction;
import com.ca.intertest.ui.lister.ListerEditor;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IStructuredContentProvider;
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
 * The breakpoints of a listing: the breakpoint markers of the editor's file, kept up to date as
 * markers change.
 */
public class BreakpointPage extends Page implements IResourceChangeListener {
	static final String cacopyright = "Copyright \ufffd 2017 Example Corp";

	/**
	 * Base marker type. Both findMarkers and findMarkerDeltas are called with subtypes included,
	 * so every breakpoint kind derived from this type is listed and tracked.
	 */
	private static final String BREAKPOINT = "com.ca.intertest.breakpoint"; //$NON-NLS-1$

	/**
	 * Its file is both the viewer input and the filter applied to marker deltas.
	 */
	private final ListerEditor editor;
	private TableViewer viewer;
	/**
	 * Set by the book before createControl. createControl dereferences it for the column widths,
	 * the double-click action and the view id.
	 */
	private BreakpointPageBook pagebook;

	public BreakpointPage(ListerEditor editor) {
		this.editor = editor;
	}

	@Override
	public void createControl(Composite parent) {
		Table table = new Table(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		// The book's labels, styles and pixel widths are parallel arrays indexed by column, and
		// the label provider's BP_ constants use the same index.
		for (int i = 0; i < BreakpointPageBook.labels.length; i++) {
			TableColumn column = new TableColumn(table, BreakpointPageBook.styles[i]);
			column.setText(BreakpointPageBook.labels[i]);
			column.setWidth(pagebook.getWidth()[i]);
			column.setResizable(true);
		}
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setFont(JFaceResources.getTextFont());
		viewer = new TableViewer(table);
		viewer.setContentProvider(new BreakpointContentProvider());
		viewer.setLabelProvider(new BreakpointLabelProvider());
		// The input is the listing file itself, which BreakpointContentProvider casts to
		// IResource.
		viewer.setInput(editor.getResource());
		// Listening only to POST_CHANGE means deltas arrive after the workspace has applied the
		// change, so findMarkers on refresh sees the new markers.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);

		// Double-clicks go to the position action, which is initialised with the book rather than
		// with this page.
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
		// Makes the selected marker the site's selection, which the registered context menu and
		// other listeners see.
		getSite().setSelectionProvider(viewer);
	}

	/**
	 * Refreshes the list when a breakpoint marker of the file changes.
	 */
	public void resourceChanged(IResourceChangeEvent event) {
		// The first delta that falls on the editor's file schedules one refresh and ends the loop,
		// so several changed markers in one event cost a single refresh.
		for (IMarkerDelta delta : event.findMarkerDeltas(BREAKPOINT, true)) {
			if (delta.getResource().equals(editor.getResource())) {
				// Resource events may come on any thread, so the refresh is posted to the UI
				// thread.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						// The page may have been disposed before the posted refresh runs.
						if (!viewer.getControl().isDisposed())
							viewer.refresh();
					}
				});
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

	@Override
	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		super.dispose();
	}

	public ListerEditor getEditor() {
		return editor;
	}

	public void setPagebook(BreakpointPageBook pagebook) {
		this.pagebook = pagebook;
	}

	private static class BreakpointContentProvider implements IStructuredContentProvider {

		public Object[] getElements(Object inputElement) {
			try {
				// DEPTH_ZERO keeps only the file's own markers. On a CoreException the error is
				// logged and the table is left empty.
				return ((IResource) inputElement).findMarkers(BREAKPOINT, true, IResource.DEPTH_ZERO);
			} catch (CoreException e) {
				Logger.loggit(e);
				return new Object[0];
			}
		}
	}

	/**
	 * The statement, kind, state and description of a breakpoint marker.
	 */
	private static class BreakpointLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			IMarker marker = (IMarker) element;
			switch (columnIndex) {
			case BreakpointPageBook.BP_STATEMENT:
				// A missing stmtNumber shows as 000000, and a value of 42 shows as 000042.
				return String.format("%06d", marker.getAttribute("stmtNumber", 0)); //$NON-NLS-1$ //$NON-NLS-2$
			case BreakpointPageBook.BP_TYPE:
				try {
					// the kind is the last part of the marker type, e.g. "conditional"
					String type = marker.getType();
					// For com.ca.intertest.breakpoint this gives "breakpoint". A type with no dot
					// gives an index of -1, so the whole type is returned.
					return type.substring(type.lastIndexOf('.') + 1);
				} catch (CoreException e) {
					return ""; //$NON-NLS-1$
				}
			case BreakpointPageBook.BP_ENABLED:
				// A missing BREAKPOINT_ENABLED attribute counts as enabled, the same default
				// ListerMarkerAnnotationModel uses.
				return marker.getAttribute("BREAKPOINT_ENABLED", true) ? "Enabled" : "Disabled"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			case BreakpointPageBook.BP_MESSAGE:
				return marker.getAttribute(IMarker.MESSAGE, ""); //$NON-NLS-1$
			default:
				return ""; //$NON-NLS-1$
			}
		}
	}
}
