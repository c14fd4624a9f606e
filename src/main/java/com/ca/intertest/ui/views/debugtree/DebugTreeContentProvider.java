package com.ca.intertest.ui.views.debugtree;

import com.ca.intertest.common.IT_TreeItem;
import com.ca.intertest.common.Logger;
import com.ca.intertest.common.TreeType;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.IDebugListener;
import com.ca.intertest.debug.debugEvent;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugSession;

import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;

/**
 * Content of the debug tree: sessions (projects), their debug files (programs, terminals,
 * transactions) and the breakpoint markers of each file, all wrapped in IT_TreeItem nodes. The
 * tree is refreshed on the "com.ca.intertest.ui.views.debug" property events of Debug and of
 * the sessions, and on the sessions' debug events.
 */
public class DebugTreeContentProvider implements ITreeContentProvider, IPropertyChangeListener {

	static final String cacopyright = "Copyright \ufffd 2017 Example Corp"; //$NON-NLS-1$

	/**
	 * Refreshes the tree (labels and icons) on every debug event of a session; the refresh also
	 * hands out the selection again, so the actions enable themselves at or away from a break.
	 */
	public class debugListener implements IDebugListener {
		@Override
		public void debugEventOccured(debugEvent event) {
			refresh(null);
		}
	}

	/**
	 * A single listener serves all sessions, so dispose can remove it from each one.
	 */
	private final debugListener listener = new debugListener();

	private Viewer viewer;

	/**
	 * The node of each shown object, so that a refresh finds the same elements again.
	 */
	private final HashMap<Object, IT_TreeItem> items = new HashMap<Object, IT_TreeItem>();

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		this.viewer = viewer;
		// Listening on Debug starts with the first non-null input; dispose removes it.
		if (newInput != null)
			Debug.getInstance().addPropertyChangeListener(this);
	}

	@Override
	public Object[] getElements(Object inputElement) {
		List<debugSession> sessions = Debug.getInstance().getSessions();
		Object[] elements = new Object[sessions.size()];
		for (int i = 0; i < elements.length; i++) {
			debugSession session = sessions.get(i);
			// registered once per session: addDebugListener waits for the lock a firing session holds
			// while a listener waits for this (UI) thread
			if (!items.containsKey(session)) {
				session.addPropertyChangeListener(this);
				session.addDebugListener(listener);
			}
			// Sessions are the roots and have no parent node.
			elements[i] = getItem(session, TreeType.SESSION, null);
		}
		return elements;
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		IT_TreeItem parent = (IT_TreeItem) parentElement;
		Object obj = parent.getObj();
		if (parent.getType() == TreeType.SESSION) {
			Object[] files = ((debugSession) obj).getChildren();
			Object[] children = new Object[files.length];
			for (int i = 0; i < files.length; i++)
				children[i] = getItem(files[i], TreeType.FILE, parent);
			return children;
		}
		if (parent.getType() == TreeType.FILE) {
			IMarker[] markers = getMarkers((debugFile) obj);
			Object[] children = new Object[markers.length];
			for (int i = 0; i < markers.length; i++)
				children[i] = getItem(markers[i], TreeType.MARKER, parent);
			return children;
		}
		// Markers and any other nodes are leaves.
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		return element instanceof IT_TreeItem ? ((IT_TreeItem) element).getParent() : null;
	}

	@Override
	public boolean hasChildren(Object element) {
		IT_TreeItem item = (IT_TreeItem) element;
		if (item.getType() == TreeType.SESSION)
			return ((debugSession) item.getObj()).hasChildren();
		if (item.getType() == TreeType.FILE)
			return getMarkers((debugFile) item.getObj()).length > 0;
		return false;
	}

	/**
	 * The node of a session or of a debug file (with its session node as parent).
	 */
	public IT_TreeItem getItem(Object obj) {
		if (obj instanceof debugSession)
			return getItem(obj, TreeType.SESSION, null);
		if (obj instanceof debugFile)
			return getItem(obj, TreeType.FILE, getItem(((debugFile) obj).getSession()));
		return null;
	}

	private IT_TreeItem getItem(Object obj, TreeType type, IT_TreeItem parent) {
		// An object keeps the same node, with the parent set when the node was first made, until
		// it is removed; this keeps the viewer's elements equal across refreshes.
		IT_TreeItem item = items.get(obj);
		if (item == null) {
			item = new IT_TreeItem(obj, type, parent);
			items.put(obj, item);
		}
		return item;
	}

	private static IMarker[] getMarkers(debugFile file) {
		IResource resource = file.getResource();
		try {
			// A deleted resource shows no markers. With DEPTH_ZERO only the file itself is
			// searched, and true also finds subtypes of the breakpoint marker type.
			if (resource.exists())
				return resource.findMarkers("com.ca.intertest.breakpoint", true, IResource.DEPTH_ZERO); //$NON-NLS-1$
		} catch (CoreException e) {
			// A failed lookup is logged and the file shows no markers.
			Logger.loggit(e);
		}
		return new IMarker[0];
	}

	/**
	 * A session, file or marker was added, removed or changed: the nodes of removed objects are
	 * dropped and the tree is refreshed.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (!"com.ca.intertest.ui.views.debug".equals(event.getProperty())) //$NON-NLS-1$
			return;
		// A null new value means the old object was removed, so its node is dropped.
		refresh(event.getNewValue() == null ? event.getOldValue() : null);
	}

	/**
	 * Refreshes the tree on the UI thread, after dropping the node of a removed object (may be
	 * null).
	 */
	private void refresh(final Object removed) {
		// Events may come from any thread, so the map and the tree are changed only later, on the
		// UI thread.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (removed != null)
					items.remove(removed);
				// The view may have been closed before this runs.
				if (viewer != null && !viewer.getControl().isDisposed()) {
					viewer.refresh();
					// the view's actions take their state (e.g. the monitor icon) from the selection
					viewer.setSelection(viewer.getSelection());
				}
			}
		});
	}

	@Override
	public void dispose() {
		// Undoes the listeners added in inputChanged and getElements.
		Debug.getInstance().removePropertyChangeListener(this);
		for (debugSession session : Debug.getInstance().getSessions()) {
			session.removePropertyChangeListener(this);
			session.removeDebugListener(listener);
		}
	}
}
