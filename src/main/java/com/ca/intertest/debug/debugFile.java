package com.ca.intertest.debug;

import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Outline;
import com.ca.intertest.common.ResourceProperty;
import com.ca.intertest.tools.FileType;
import com.ca.intertest.tools.IScanSource;
import com.ca.intertest.tools.ITException;
import com.ca.intertest.tools.scanCOBOL;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * One listing of a debug session: a ".intertest" file in the session's project, standing for a
 * program, a terminal ("$TERM_" + id) or a transaction ("$TRAN_" + id). A program whose name holds
 * a '_' is a sub-module of a CICS composite ("MODULE_CSECT"); the program whose prefix it shares is
 * the composite's main module. The flags (monitor, statement trace, data monitor, execution
 * counts, manually added) are kept in the file's store; "entered" only lasts a debug run.
 */
public class debugFile implements IDebug {
	static final String cacopyright = "Copyright \u00a9 2017 Example Corp"; //$NON-NLS-1$

	private static final String EXTENSION = "intertest"; //$NON-NLS-1$

	private static final String MONITOR = "monitor"; //$NON-NLS-1$
	private static final String STATEMENT_TRACE = "statement_trace"; //$NON-NLS-1$
	private static final String DATA_MONITOR = "data_monitor"; //$NON-NLS-1$
	private static final String EXECUTION_COUNT = "execution_counts"; //$NON-NLS-1$
	private static final String MANUALLY_ADDED = "manually_added"; //$NON-NLS-1$

	/**
	 * Passes the changes of this file's markers on as property events named by the marker type,
	 * as the session does for the markers of its project; through the session they reach the
	 * breakpoint queue.
	 */
	private class MarkerListener implements IResourceChangeListener {
		@Override
		public void resourceChanged(IResourceChangeEvent event) {
			// Every workspace change reaches this listener; findMember gives null when this file
			// had no part in it.
			final IResourceDelta delta = event.getDelta().findMember(file.getFullPath());
			if (delta == null) {
				return;
			}
			for (final IMarkerDelta element : delta.getMarkerDeltas()) {
				if (!element.isSubtypeOf("com.ca.intertest.intertestmarker")) { //$NON-NLS-1$
					continue;
				}
				final IMarker marker = element.getMarker();
				final String type = element.getType();
				switch (element.getKind()) {
				case IResourceDelta.ADDED:
					// The wrapper is cached before the listeners hear of it, so they can find it
					// by id.
					addBreakpointMarker(marker);
					firePropertyChangeListeners(new PropertyChangeEvent(debugFile.this, type, null, marker));
					break;
				case IResourceDelta.REMOVED:
					// The listeners are told before the wrapper is dropped, so they can still look
					// it up.
					firePropertyChangeListeners(new PropertyChangeEvent(debugFile.this, type, marker, null));
					removeBreakpointMarker(marker);
					break;
				case IResourceDelta.CHANGED:
					// a changed marker is offered to the host again
					final BreakpointMarker bpmarker = getBreakpointMarker(marker.getId());
					if (bpmarker != null) {
						// Clearing the rejection lets the batch queue send the breakpoint again.
						bpmarker.setValid(true);
					}
					firePropertyChangeListeners(new PropertyChangeEvent(debugFile.this, type, marker, marker));
					break;
				}
			}
			// The session drops a deleted file; a new file of the same name gets a new debugFile.
			if (delta.getKind() == IResourceDelta.REMOVED) {
				ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
			}
		}
	}

	private final IFile file;

	private final debugSession session;

	/**
	 * The persistent properties of the listing file: the member's attributes (gt_m_lang, ...),
	 * dsn, gt_m_jul, gt_m_tim and the flags.
	 */
	private ResourceProperty store;

	private final IScanSource scansource = new scanCOBOL();

	private final ListenerList<IDebugListener> debugListeners = new ListenerList<IDebugListener>();

	private final ListenerList<IPropertyChangeListener> propertyChangeListeners = new ListenerList<IPropertyChangeListener>();

	private IResourceChangeListener listener;

	/**
	 * Filled on first use; null until then.
	 */
	private HashMap<Long, BreakpointMarker> breakpointmarkers = null; // <marker id, breakpoint marker>

	/**
	 * Not stored, so every new debugFile starts not entered.
	 */
	private boolean entered = false;

	/**
	 * Only ".intertest" files are listings; the session skips every other file of its project on
	 * this ITException.
	 */
	public debugFile(IFile file, debugSession session) throws ITException {
		// The extension has no dot and the test is case-sensitive, so "X.INTERTEST" and a file
		// without extension are refused.
		if (!EXTENSION.equals(file.getFileExtension())) {
			throw new ITException(String.format("%s is not a listing", file.getName())); //$NON-NLS-1$
		}
		this.file = file;
		this.session = session;
		store = new ResourceProperty(file);
		listener = new MarkerListener();
		// Registered until dispose() or the file's deletion removes it.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(listener, IResourceChangeEvent.POST_CHANGE);
	}

	@Override
	public debugSession getSession() {
		return session;
	}

	@Override
	public Object getParent() {
		return session;
	}

	@Override
	public IResource getResource() {
		return file;
	}

	@Override
	public ResourceProperty getStore() {
		return store;
	}

	public boolean exists() {
		return file.exists();
	}

	/**
	 * @return the file name, ".intertest" included
	 */
	@Override
	public String getName() {
		return file.getName();
	}

	/**
	 * @return the program, terminal or transaction name: the file name without ".intertest"
	 */
	@Override
	public String getTitle() {
		final String name = file.getName();
		// Example: "PROG1.intertest" has 15 characters; dropping 9 for the extension and 1 for the
		// dot leaves "PROG1".
		return name.substring(0, name.length() - EXTENSION.length() - 1);
	}

	public FileType getFiletype() {
		final String title = getTitle();
		// The terminal and transaction prefixes are tested first; every other name is a program.
		if (title.startsWith("$TERM_")) { //$NON-NLS-1$
			return FileType.TERMID;
		}
		if (title.startsWith("$TRAN_")) { //$NON-NLS-1$
			return FileType.TRANID;
		}
		return FileType.PROGID;
	}

	public boolean isProgram() {
		return getFiletype() == FileType.PROGID;
	}

	public boolean isTermID() {
		return getFiletype() == FileType.TERMID;
	}

	public boolean isTranID() {
		return getFiletype() == FileType.TRANID;
	}

	/**
	 * @return a program of a CICS composite: "MODULE_CSECT"
	 */
	public boolean isSubModule() {
		// > 0, so a leading '_' does not make a sub-module; terminals and transactions never are.
		return isProgram() && getTitle().lastIndexOf('_') > 0;
	}

	/**
	 * @return the name prefix a composite module shares with its sub-modules, "MODULE_"
	 */
	public String getPrefix() {
		final String title = getTitle();
		final int ix = title.lastIndexOf('_');
		// Example: "PAY_CS1" gives "PAY_", and the main module "PAY" gives "PAY_" as well.
		return ix > 0 ? title.substring(0, ix + 1) : title + "_"; //$NON-NLS-1$
	}

	/**
	 * @return a program of the session that has sub-modules, i.e. the main module of a composite
	 */
	public boolean isMainModule() {
		if (!isProgram() || isSubModule()) {
			return false;
		}
		final String prefix = getPrefix();
		for (final Object item : session.getChildren()) {
			// File names begin with the title, so "PAY_CS1.intertest" starts with "PAY_".
			if (item != this && ((debugFile) item).getName().startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return an item monitored on its own: anything but a composite's main module
	 */
	public boolean isModule() {
		return !isMainModule();
	}

	/**
	 * @return the listing's language code (gt_m_lang): 16 assembler, 32 COBOL II, 128 PL/I; 0 if
	 *         unknown
	 */
	public int getLanguage() {
		final String value = store.getString("gt_m_lang"); //$NON-NLS-1$
		// Missing or blank gives 0; text that is not a number throws NumberFormatException.
		return value == null || value.trim().length() == 0 ? 0 : Integer.parseInt(value.trim());
	}

	/**
	 * @return the listing scanner; COBOL is the only one there is
	 */
	public IScanSource getScansource() {
		return scansource;
	}

	/**
	 * @return the outline of the listing (read again whenever the file changed); null if the
	 *         listing cannot be read
	 */
	public Outline getOutline() {
		try {
			return Outline.getInstance(this);
		} catch (final ITException e) {
			// An unreadable listing gives null, so callers must check the result.
			return null;
		}
	}

	/**
	 * The listing file was reloaded: its properties are read again from the file.
	 */
	public void refresh() {
		store = new ResourceProperty(file);
	}

	public boolean isMonitor() {
		return store.getBoolean(MONITOR);
	}

	public void setMonitor(boolean monitor) {
		setMonitor(monitor, true);
	}

	/**
	 * @param post
	 *            while the session is debugging, queue the change for the host and post it
	 */
	public void setMonitor(boolean monitor, boolean post) {
		// An unchanged flag is neither saved nor sent.
		if (isMonitor() == monitor) {
			return;
		}
		setFlag(MONITOR, monitor);
		// With post false, or while not debugging, only the flag is stored.
		if (post && session.isDebugging()) {
			try {
				session.addMonitor(this);
				// Sent at once; null stands for no progress monitor.
				session.post(null);
			} catch (final Exception e) {
				Logger.loggit(e);
			}
		}
	}

	public boolean isEntered() {
		return entered;
	}

	public void setEntered(boolean entered) {
		this.entered = entered;
	}

	/**
	 * In a batch session the statement trace is also switched on for the whole session.
	 */
	@Override
	public boolean isStatementTrace() {
		// A batch session's own trace flag turns the trace on for every file, whatever the file's
		// flag says.
		return store.getBoolean(STATEMENT_TRACE) || session.isBatch() && session.isStatementTrace();
	}

	@Override
	public void setStatementTrace(boolean set) {
		setFlag(STATEMENT_TRACE, set);
	}

	@Override
	public boolean isDataMonitor() {
		return store.getBoolean(DATA_MONITOR);
	}

	@Override
	public void setDataMonitor(boolean set) {
		setFlag(DATA_MONITOR, set);
	}

	@Override
	public boolean isExecutionCount() {
		return store.getBoolean(EXECUTION_COUNT);
	}

	@Override
	public void setExecutionCount(boolean executioncounts) {
		setFlag(EXECUTION_COUNT, executioncounts);
	}

	public boolean isManuallyAddedProgram() {
		return store.getBoolean(MANUALLY_ADDED);
	}

	public void setManuallyAddedProgram(boolean added) {
		setFlag(MANUALLY_ADDED, added);
	}

	/**
	 * Stores a changed flag and tells the views the file changed.
	 */
	private void setFlag(String key, boolean value) {
		// Unchanged values are neither saved nor announced.
		if (store.getBoolean(key) != value) {
			store.setValue(key, value);
			store.save();
			// The event names the debug view and carries the file as both old and new value.
			firePropertyChangeListeners(new PropertyChangeEvent(this, "com.ca.intertest.ui.views.debug", this, this)); //$NON-NLS-1$
		}
	}

	/**
	 * @return an enabled break on entry (IDebug.ENTRY_RBP) on this file or on the whole session
	 */
	@Override
	public boolean hasInitialBreakpoint() {
		// The file's own break on entry is checked first, then the session's.
		for (final BreakpointMarker item : getBreakpointmarkers()) {
			if (item.getAttribute("cmd", 0) == ENTRY_RBP && item.getAttribute("BREAKPOINT_ENABLED", false)) { //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			}
		}
		return session.hasInitialBreakpoint();
	}

	@Override
	public debugMarkerGroup getMarkergroup() {
		try {
			// A group that cannot be loaded gives null.
			return debugMarkerGroup.LoadMarkers(this);
		} catch (final ITException e) {
		}
		return null;
	}

	@Override
	public Object[] getChildren() {
		return getBreakpointmarkers();
	}

	@Override
	public boolean hasChildren() {
		return getBreakpointmarkers().length > 0;
	}

	@Override
	public void dispose() {
		if (listener != null) {
			// Removing a listener already removed on deletion does nothing.
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(listener);
			listener = null;
		}
		debugListeners.clear();
		propertyChangeListeners.clear();
	}

	@Override
	public void firePropertyChangeListeners(PropertyChangeEvent event) {
		// ListenerList iterates over a copy, so a listener may remove itself while the event is
		// fired.
		for (final IPropertyChangeListener item : propertyChangeListeners) {
			item.propertyChange(event);
		}
	}

	@Override
	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		if (listener != null) {
			propertyChangeListeners.add(listener);
		}
	}

	@Override
	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		if (listener != null) {
			propertyChangeListeners.remove(listener);
		}
	}

	@Override
	public void fireDebugMessageListeners(debugEvent event) {
		for (final IDebugListener item : debugListeners) {
			item.debugEventOccured(event);
		}
	}

	@Override
	public void addDebugListener(IDebugListener listener) {
		if (listener != null) {
			debugListeners.add(listener);
		}
	}

	@Override
	public void removeDebugListener(IDebugListener listener) {
		debugListeners.remove(listener);
	}

	/**
	 * Caches every breakpoint and monitor marker of the file.
	 */
	private void loadbreakpointmarkers() {
		breakpointmarkers = new HashMap<Long, BreakpointMarker>();
		// If the markers cannot be read, the cache stays empty but set, so no reload is tried.
		try {
			// true takes subtypes too, so breakpoint and monitor markers alike are found;
			// DEPTH_ZERO keeps to this file.
			for (final IMarker marker : file.findMarkers("com.ca.intertest.intertestmarker", true, IResource.DEPTH_ZERO)) { //$NON-NLS-1$
				addBreakpointMarker(marker);
			}
		} catch (final CoreException e) {
		}
	}

	/**
	 * @return the cached wrapper of a breakpoint or monitor marker (created on first use); null
	 *         for any other marker
	 */
	@Override
	public synchronized BreakpointMarker addBreakpointMarker(IMarker marker) {
		try {
			// Other markers of the plug-in are not cached; a type check that fails also returns
			// null.
			if (!marker.isSubtypeOf("com.ca.intertest.breakpoint") && !marker.isSubtypeOf("com.ca.intertest.monitor")) { //$NON-NLS-1$ //$NON-NLS-2$
				return null;
			}
		} catch (final CoreException e) {
			return null;
		}
		// loadbreakpointmarkers sets the map before it adds markers, so its calls back here do not
		// load again.
		if (breakpointmarkers == null) {
			loadbreakpointmarkers();
		}
		final Long id = Long.valueOf(marker.getId());
		BreakpointMarker item = breakpointmarkers.get(id);
		// One wrapper per marker id, so the host id and validity stay with the marker across
		// events.
		if (item == null) {
			item = new BreakpointMarker(marker);
			breakpointmarkers.put(id, item);
		}
		return item;
	}

	public synchronized void removeBreakpointMarker(IMarker marker) {
		if (breakpointmarkers != null) {
			// A cache never loaded has nothing to drop.
			breakpointmarkers.remove(Long.valueOf(marker.getId()));
		}
	}

	/**
	 * @return the wrapper of the marker with this marker id
	 */
	@Override
	public BreakpointMarker getBreakpointMarker(long id) {
		return getBreakpointMarker(Long.valueOf(id));
	}

	@Override
	public synchronized BreakpointMarker getBreakpointMarker(Long handle) {
		if (breakpointmarkers == null) {
			loadbreakpointmarkers();
		}
		return breakpointmarkers.get(handle);
	}

	/**
	 * @return the breakpoint the host knows by this id; null before any breakpoint was loaded
	 */
	@Override
	public synchronized BreakpointMarker getBreakpointMarkerbyID(long id) {
		// Not loaded here: a newly loaded wrapper has no host id, so the search could not succeed.
		if (breakpointmarkers == null) {
			return null;
		}
		for (final BreakpointMarker item : breakpointmarkers.values()) {
			if (item.getBreakpointID() == id) {
				return item;
			}
		}
		return null;
	}

	/**
	 * @return the breakpoint and monitor markers of the file that still exist
	 */
	@Override
	public synchronized BreakpointMarker[] getBreakpointmarkers() {
		if (breakpointmarkers == null) {
			loadbreakpointmarkers();
		}
		final ArrayList<BreakpointMarker> list = new ArrayList<BreakpointMarker>(breakpointmarkers.size());
		for (final BreakpointMarker item : breakpointmarkers.values()) {
			// Deleted markers stay in the cache but are left out here.
			if (item.exists()) {
				list.add(item);
			}
		}
		return list.toArray(new BreakpointMarker[list.size()]);
	}
}
