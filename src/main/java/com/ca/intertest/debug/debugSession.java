/*
 * Keeps one workspace project as a debugging session, holding a map of debug files keyed by
 * resource name, a lazily built cache of breakpoint markers keyed by marker ID, settings kept in a
 * project-backed property store, and a back-trace log split into current and archived records. A
 * workspace listener walks each post-change delta through DeltaWalker, which updates the file map
 * and marker cache and sends out property events. Events raised by each debug file are passed on
 * to the session's own property listeners. Breakpoint, monitor and trace requests go to a
 * QueueBreakpoints that the subclass supplies, and request/reply exchanges use a DebugTalker whose
 * process method turns a CVMI into a CVMO. The constructor must finish first; dispose unregisters
 * the listeners, disposes the files, saves the store and suspends the session.
 */
package com.ca.intertest.debug;

import com.ca.intertest.IntertestPlugin;
import com.ca.intertest.attributes.Attribute;
import com.ca.intertest.common.DumpMarker;
import com.ca.intertest.common.LoadListing;
import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Member;
import com.ca.intertest.common.Messages;
import com.ca.intertest.common.Outline;
import com.ca.intertest.common.ResourceProperty;
import com.ca.intertest.common.Snapshot;
import com.ca.intertest.common.decorator;
import com.ca.intertest.server.FileConnection;
import com.ca.intertest.server.FileServer;
import com.ca.intertest.server.ServerList;
import com.ca.intertest.server.WSConnection;
import com.ca.intertest.tools.BackStepMessage;
import com.ca.intertest.tools.BacktraceLogMessage;
import com.ca.intertest.tools.BreakMessage;
import com.ca.intertest.tools.DebugMessage;
import com.ca.intertest.tools.ExecuteMessage;
import com.ca.intertest.tools.GetTracelogMessage;
import com.ca.intertest.tools.ITException;
import com.ca.intertest.ui.views.backtrace.BacktracePage;
import com.ca.intertest.ui.views.debugtree.DebugTreeContentProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionFilter;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Abstract base for a session. Subclasses supply the project type, the breakpoint queue, suspend
 * and end handling, the UEXIT list and the trace and monitor feature flags. A session equals
 * another session on the same resource, and while debugging it also equals an Integer holding its
 * uid.
 */
public abstract class debugSession
        implements IAdaptable, IDebugListener, IDebug, IActionFilter, IPropertyChangeListener {
    /**
     * Visits every node of a resource delta. Nodes outside this session's project are passed over.
     * For nodes inside it, marker changes are handled first and then file additions, removals and
     * changes.
     */
    private class DeltaWalker implements IResourceDeltaVisitor {
        /**
         * Looks only at intertest marker deltas whose resource is the project itself, so markers
         * on member files are not handled here. On ADDED the marker is cached before the event
         * fires, so listeners can look it up by ID. On REMOVED the event fires while the cached
         * entry still exists, and the entry is dropped afterwards.
         */
        private void changeMarkers(IResourceDelta delta) {
            for (final IMarkerDelta element : delta.getMarkerDeltas()) {
                if (element.isSubtypeOf("com.ca.intertest.intertestmarker")) {
                    final IResource proj = element.getResource();
                    if (proj.equals(debugSession.this.project)) {
                        final String type = element.getType();
                        final IMarker marker = element.getMarker();
                        final int kind = element.getKind();
                        BreakpointMarker bpmarker = null;
                        switch (kind) {
                            case IResourceDelta.ADDED:
                                bpmarker = debugSession.this.addBreakpointMarker(marker);
                                debugSession.this.firePropertyChangeListeners(
                                        new PropertyChangeEvent(debugSession.this, type, null, marker));
                                break;
                            case IResourceDelta.REMOVED:
                                debugSession.this.firePropertyChangeListeners(
                                        new PropertyChangeEvent(debugSession.this, type, marker, null));
                                debugSession.this.removeBreakpointMarker(marker);
                                break;
                            case IResourceDelta.CHANGED:
                                bpmarker = debugSession.this.getBreakpointMarker(marker.getId());
                                if (bpmarker != null) {
                                    // A change to a cached marker marks its BreakpointMarker valid
                                    // again before listeners hear about it.
                                    bpmarker.setValid(true);
                                }
                                debugSession.this.firePropertyChangeListeners(new PropertyChangeEvent(debugSession.this,
                                        type, marker, marker));
                                break;
                        }
                    }
                }
            }
        }

        /**
         * Returns true on every path so the visitor keeps descending. The walk starts at the
         * workspace root, whose getProject() is null, so the root and other projects are passed
         * over but their children are still visited on the way down to this project.
         */
        public synchronized boolean visit(IResourceDelta delta) {
            final IResource res = delta.getResource();
            final IProject thisproject = res.getProject();
            if (!debugSession.this.project.equals(thisproject)) {
                return true;
            }

            changeMarkers(delta);

            // Only file resources change the debug file map. The existing entry is looked up by
            // name before the switch, so REMOVED and CHANGED can act on it.
            if (res.getType() == IResource.FILE) {
                debugFile file = debugSession.this.getFile(res);
                PropertyChangeEvent event;
                final int kind = delta.getKind();
                switch (kind) {
                    case IResourceDelta.ADDED:
                        try {
                            // addDebugfile returns the existing entry if the name is already
                            // mapped. If it throws ITException, nothing is added and none of the
                            // three events fire.
                            file = debugSession.this.addDebugfile(res);
                            event = new PropertyChangeEvent(file, "com.ca.intertest.ui.views.debug", null, file);
                            file.firePropertyChangeListeners(event);
                            file.firePropertyChangeListeners(
                                    new PropertyChangeEvent(file, "DEBUG_FILE_CHANGED", null, 1));
                            final Outline outline = file.getOutline();
                            if (outline != null) {
                                event = new PropertyChangeEvent(file, "com.ca.intertest.property.outline", null,
                                        outline);
                                file.firePropertyChangeListeners(event);
                            }
                        } catch (final ITException e) {
                        }
                        break;
                    case IResourceDelta.REMOVED:
                        if (file != null) {
                            // This is where a deleted workspace file leaves the map, as
                            // deleteAllDebugfiles relies on. Listeners are told only after the
                            // removal, with the file as the old value.
                            debugSession.this.debugfiles.remove(file.getName());
                            event = new PropertyChangeEvent(file, "com.ca.intertest.ui.views.debug", file, null);
                            file.firePropertyChangeListeners(event);
                            file.firePropertyChangeListeners(
                                    new PropertyChangeEvent(file, "DEBUG_FILE_CHANGED", null, 2));
                            final Outline outline = file.getOutline();
                            if (outline != null) {
                                event = new PropertyChangeEvent(file, "com.ca.intertest.property.outline", outline,
                                        null);
                                file.firePropertyChangeListeners(event);
                            }
                        }
                        break;
                    case IResourceDelta.CHANGED:
                        if (file != null) {
                            // One matching file marker delta is enough, so the file is refreshed
                            // at most once per delta even when several file markers changed.
                            for (final IMarkerDelta element : delta.getMarkerDeltas()) {
                                if (element.isSubtypeOf("com.ca.intertest.file")) {
                                    file.refresh();
                                    break;
                                }
                            }

                            // Old and new values are both the file, which marks a change in place
                            // rather than an addition or removal.
                            event = new PropertyChangeEvent(file, "com.ca.intertest.ui.views.debug", file, file);
                            file.firePropertyChangeListeners(event);
                            file.firePropertyChangeListeners(
                                    new PropertyChangeEvent(file, "DEBUG_FILE_CHANGED", null, 4));
                            final Outline outline = file.getOutline();
                            if (outline != null) {
                                event = new PropertyChangeEvent(file, "com.ca.intertest.property.outline", outline,
                                        outline);
                                file.firePropertyChangeListeners(event);
                            }
                        }
                        break;
                }
            }

            return true;
        }
    }

    /**
     * Added to each debug file in addDebugfile, so events raised by a file, including those fired
     * in DeltaWalker.visit, also reach the session's listeners.
     */
    private class FilePropertyChangeListener implements IPropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            debugSession.this.firePropertyChangeListeners(event);
        }
    }

    /**
     * Registered for POST_CHANGE events only. A CoreException thrown during the walk is dropped,
     * so the rest of that delta is not processed.
     */
    private class ResourceChangeListener implements IResourceChangeListener {
        public synchronized void resourceChanged(IResourceChangeEvent event) {
            try {
                event.getDelta().accept(new DeltaWalker());
            } catch (final CoreException e) {
            }
        }

    }

    /**
     * Concrete ResourceProperty bound to the project; it stores the server ID, uid, version and
     * display flags.
     */
    private class SessionStore extends ResourceProperty {
        public SessionStore(IResource resource) {
            super(resource);
        }
    }

    static final String cacopyright = "Copyright © 2017 Example Vendor"; //$NON-NLS-1$

    /**
     * Set true when addDebugfile or removeDebugfile changes the set of files. refresh resets it
     * after each file it adds, so files found on disk do not count as changes.
     */
    private boolean changed = false;

    /**
     * Keyed by the resource's full name, extension included; getFile(String) also retries with
     * ".intertest" appended.
     */
    protected final HashMap<String, debugFile> debugfiles = new HashMap<>();

    private final Debug parent;

    private final IProject project;

    /**
     * Resolved from the UUID saved under "com.ca.intertest.server"; it can be null when no server
     * in the list matches.
     */
    private FileServer fileServer = null;

    private debugPropertySource source = null;

    protected ResourceProperty store = null;

    private IResourceChangeListener listener;

    protected DebugTalker talker = null;

    protected WSConnection connection;

    private FilePropertyChangeListener filelistener;

    /**
     * Saved under "uid". equals compares Integer arguments against it only while debugging.
     */
    private Integer uid;

    protected boolean debugging = false;

    private String memoryUpdatePassword = ""; //$NON-NLS-1$

    private final ListenerList debugListeners = new ListenerList();

    private final ListenerList propertyChangeListeners = new ListenerList();

    /**
     * Records from the latest trace fetch whose sequence number is above tracelogHistoryNumber.
     */
    protected final ArrayList<BacktraceLogMessage.TraceLogRecord> tracelog = new ArrayList<>(1000);
    /**
     * Records moved here by archiveTracelog; getTracelog returns them ahead of the current
     * records.
     */
    protected final ArrayList<BacktraceLogMessage.TraceLogRecord> tracelogHistory = new ArrayList<>(1000);
    /**
     * Sequence number of the last record archived; 0 means no history filter.
     */
    protected long tracelogHistoryNumber = 0;

    /**
     * Null until the first lookup builds it, and null again if that build fails with an error
     * other than CoreException.
     */
    private HashMap<Long, BreakpointMarker> breakpointmarkers = null; // <ID, breakpointmarker>

    /**
     * Used by post, addBreakpoint and the other queue delegates. The constructor calls getQueue()
     * once; this class never assigns the field.
     */
    protected QueueBreakpoints queue;

    private String name;

    private String version;

    /**
     * wideRegs, AFloat and stepAfter are loaded from the store in the constructor; their setters
     * compare against these cached values before persisting.
     */
    private boolean wideRegs;

    private boolean AFloat;

    private boolean stepAfter = false;

    private boolean defaultStatementTraceForAutomaticallyAddedPrograms = false;

    /**
     * Points to ".snapshot" under the project location; putSnapshot writes it and getSnapshot
     * reads it.
     */
    protected File snapshotfile;

    /**
     * Cached snapshot. getSnapshot fills it from the file only while it is null.
     */
    Snapshot snapshot = null;

    protected final ServerList serverlist = ServerList.getInstance();

    /**
     * Position in the combined history-plus-current trace; 0 when there is no trace or the
     * position is out of range.
     */
    private int currentIP;

    protected final decorator sessiondecorator = new decorator();

    private Job initializationJob;

    private ArrayList<String> lineList = new ArrayList<>(); // for storing overview of actual and historic trace;

    /**
     * Holds "no" until sendMessage sets it to "yes"; nothing in this class sets it back.
     */
    private String messageForVisualDebugger = "no";

    private boolean finished = false;

    public debugSession(IProject resource, Debug parent) throws ITException, CoreException {
        project = resource;
        IPath snapshotPath = project.getLocation();
        // The snapshot path is computed from the project location before the nature check below.
        snapshotPath = snapshotPath.append(".snapshot");
        snapshotfile = snapshotPath.toFile();

        this.parent = parent;

        // Sessions are only built for projects with the intertest nature; any other project gets
        // ITException.
        if (project == null || !project.hasNature("com.ca.intertest.natures.intertest")) {
            throw new ITException(Messages.debugSession_3);
        }

        store = new SessionStore(project);
        name = decorator.getShortName(store);

        // If the server list resolves the stored ID to a server with a different UUID string, the
        // canonical string is written back, so later loads match directly.
        final String serverID = store.getString("com.ca.intertest.server");
        this.fileServer = this.serverlist.getFileServer(serverID);
        if (this.fileServer != null && !serverID.equals(this.fileServer.getUUIDString())) {
            store.setValue("com.ca.intertest.server", this.fileServer.getUUIDString());
            store.save();
        }

        // Flags are read from the store through their getters, which cast Attribute.getValue
        // results to Boolean.
        this.version = this.getVersion();
        this.wideRegs = this.isWideRegs();
        this.AFloat = this.isAFloat();
        this.stepAfter = this.isStepAfter();

        this.listener = new ResourceChangeListener();
        this.filelistener = new FilePropertyChangeListener();
        // Disabled and stale markers are pruned before the workspace listener is registered.
        this.removedisabledMarkers();
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this.listener,
                IResourceChangeEvent.POST_CHANGE);
        DumpMarker.dump(this.getResource().findMarkers(null, true, IResource.DEPTH_INFINITE));

        final String id = store.getString("uid");
        // An empty value, or one starting with "-", gets a fresh uid through resetUID, which also
        // persists it. For example, a stored "-17" is replaced, while "17" is kept as is.
        if (id != null && id.length() != 0 && !id.startsWith("-")) //$NON-NLS-1$
        {
            this.uid = store.getInt("uid");
        } else {
            this.resetUID();
        }

        // refresh fills the file map from the project's top-level files before the queue is
        // obtained and listeners are attached.
        this.refresh();
        this.getQueue();
        // The session listens to its own events, its store and the server list, so propertyChange
        // sees server ID changes and server removals from any of these.
        this.addPropertyChangeListener(this);
        store.addPropertyChangeListener(this);
        this.serverlist.addPropertyChangeListener(this);

    }

    public abstract String getProjectType();

    protected abstract QueueBreakpoints getQueue();

    /**
     * The resource must be non-null and accessible, or Assert throws. The cast to IFile below
     * requires a file resource; callers in this class pass only FILE resources.
     */
    public debugFile addDebugfile(IResource res) throws ITException {
        Assert.isNotNull(res);
        Assert.isLegal(res.isAccessible(), Messages.debugSession_7);

        // An existing entry under the same name is returned unchanged, so repeated adds create no
        // duplicates and fire no events.
        debugFile debugfile = this.getFile(res);
        if (debugfile != null) {
            return debugfile;
        }

        debugfile = new debugFile((IFile) res, this);
        debugfile.addPropertyChangeListener(this.filelistener);
        this.debugfiles.put(res.getName(), debugfile);
        final PropertyChangeEvent event = new PropertyChangeEvent(this, "com.ca.intertest.ui.views.debug", null,
                debugfile);
        this.firePropertyChangeListeners(event);

        this.changed = true;
        return debugfile;
    }

    /**
     * Orders sessions by title, ignoring case. A null argument returns -1, so non-null sessions
     * sort before null.
     */
    public int compareTo(debugSession anotherSession) {
        if (anotherSession == null) {
            return -1;
        }

        return this.getTitle().compareToIgnoreCase(anotherSession.getTitle());
    }

    @Override
    public void dispose() {
        // Listener lists are cleared first, so nothing fired while files are disposed or the
        // session is suspended reaches earlier listeners.
        this.debugListeners.clear();
        this.propertyChangeListeners.clear();
        if (this.listener != null) {
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(this.listener);
            this.listener = null;
        }
        this.serverlist.removePropertyChangeListener(this);
        for (final Map.Entry<String, debugFile> entry : this.debugfiles.entrySet()) {
            final debugFile debugfile = entry.getValue();
            debugfile.dispose();
        }
        this.debugfiles.clear();
        // The store is saved before suspendSession, and disabled markers are pruned last.
        this.store.save();
        this.suspendSession();
        this.removedisabledMarkers();

    }

    /**
     * Builds a Snapshot from the current session and serializes it to snapshotfile. On any failure
     * the cached snapshot is dropped and the file deleted, so a partial file is not read back
     * later; ITException is dropped silently and other errors are logged.
     */
    public void putSnapshot() {
        try {
            snapshot = new Snapshot(this);
            try (FileOutputStream fos = new FileOutputStream(snapshotfile);
                    ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                oos.writeObject(snapshot);
            }
        } catch (final ITException e) {
            snapshot = null;
            snapshotfile.delete();
        } catch (final Exception e) {
            Logger.loggit(e);
            snapshot = null;
            snapshotfile.delete();
        }
    }

    /**
     * Loads the snapshot from disk only while none is cached. A missing file leaves the result
     * null without logging; other read or class errors are logged and also give null.
     */
    protected Snapshot getSnapshot() {
        if (snapshot == null) {
            try {
                final ObjectInputStream ois = new ObjectInputStream(new FileInputStream(snapshotfile));
                snapshot = (Snapshot) ois.readObject();
                ois.close();
            } catch (final FileNotFoundException e) {
            } catch (final Exception e) {
                Logger.loggit(e);
            }

        }
        return snapshot;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        // An Integer matches by uid only while debugging. For example, with uid 42,
        // equals(Integer.valueOf(42)) is true during debugging; otherwise it falls through and is
        // false, since an Integer is not a debugSession.
        if (obj instanceof Integer && this.debugging) {
            return obj.equals(this.uid);
        }

        if (!(obj instanceof debugSession)) {
            return false;
        }

        final IDebug proj = (IDebug) obj;
        if (this.getResource().equals(proj.getResource())) {
            return true;
        }
        return false;
    }

    @Override
    public void firePropertyChangeListeners(PropertyChangeEvent event) {
        // Listeners are called while the list lock is held, so adding or removing listeners on
        // other threads waits until delivery ends.
        synchronized (this.propertyChangeListeners) {
            for (final Object listener : this.propertyChangeListeners.getListeners()) {
                ((IPropertyChangeListener) listener).propertyChange(event);
            }
        }

    }

    @Override
    public void addPropertyChangeListener(IPropertyChangeListener listener) {
        synchronized (this.propertyChangeListeners) {
            if (listener != null) {
                this.propertyChangeListeners.add(listener);
            }
        }
    }

    @Override
    public void removePropertyChangeListener(IPropertyChangeListener listener) {
        synchronized (this.propertyChangeListeners) {
            if (listener != null) {
                this.propertyChangeListeners.remove(listener);
            }
        }
    }

    @Override
    public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
        // The property source is created on first request and reused. Every other adapter type is
        // delegated to the project.
        if (adapter == IPropertySource.class) {
            if (this.source == null) {
                this.source = new debugPropertySource(this);
            }
            return this.source;
        }

        if (this.project != null) {
            return this.project.getAdapter(adapter);
        }

        return null;
    }

    @Override
    public Object[] getChildren() {
        // Map values come out in HashMap order, which is not sorted.
        return this.debugfiles.values().toArray();
    }

    /**
     * Returns a new list of files whose isMonitor() equals the argument; callers can change the
     * map while walking it.
     */
    public ArrayList<debugFile> getMonitored(boolean monitored) {
        final ArrayList<debugFile> list = new ArrayList<>(this.debugfiles.size());
        for (final debugFile file : this.debugfiles.values()) {
            if (file.isMonitor() == monitored) {
                list.add(file);
            }
        }

        return list;
    }

    /**
     * Tries the exact name first and then the name with ".intertest" appended. For example, "PAY"
     * finds the entry "PAY.intertest".
     */
    public debugFile getFile(String name) {
        debugFile found = this.debugfiles.get(name);
        if (found == null) {
            found = this.debugfiles.get(name + ".intertest");
        }
        return found;
    }

    public debugFile getFile(IResource res) {
        return this.debugfiles.get(res.getName());
    }

    public ImageDescriptor getImageDescriptor(Object object) {
        return null;
    }

    @Override
    public debugMarkerGroup getMarkergroup() {
        try {
            // An ITException while loading the marker group gives null.
            return debugMarkerGroup.LoadMarkers(this);
        } catch (final ITException e) {
        }
        return null;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getTitle() {
        // The title is the decorator's text for an empty base string, built from the project and
        // the store.
        return this.sessiondecorator
                .decorateText(
                        "", this.project, //$NON-NLS-1$
                        this.store);
    }

    @Override
    public Object getParent() {
        return this.parent;
    }

    @Override
    public final IResource getResource() {
        return this.project;
    }

    @Override
    public ResourceProperty getStore() {
        return this.store;
    }

    @Override
    public boolean hasChildren() {
        if (this.debugfiles.size() > 0) {
            return true;
        }
        return false;
    }

    public boolean isDebugging() {
        return this.debugging;
    }

    public boolean isAtBreakpoint() {
        // A breakpoint counts only while debugging with a talker attached, and only if that talker
        // reports itself active.
        if (this.isDebugging() && this.talker != null) {
            return this.talker.isActive();
        }
        return false;
    }

    /**
     * Returns the break message text at a breakpoint; otherwise, or when the talker has no break
     * message, it returns an empty string.
     */
    public String getBreakText() {
        if (this.isAtBreakpoint()) {
            final BreakMessage msg = this.talker.getBreakmessage();
            if (msg != null) {
                return this.talker.getBreakmessage().getText();
            }
        }
        return "";
    }

    public final boolean isChanged() {
        return this.changed;
    }

    public void refresh() {
        // The project name is used as a fallback; the short name from the store replaces it only
        // when the project is accessible.
        this.name = this.project.getName();
        if (this.project.isAccessible()) {
            this.name = decorator.getShortName(this.store);
            try {
                // members() returns direct children only, so files in subfolders are not added.
                for (final IResource res : this.project.members()) {
                    if (res.getType() == IResource.FILE) {
                        if (res.isAccessible()) {
                            try {
                                this.addDebugfile(res);
                                // changed is reset after each add, so files picked up during
                                // refresh do not mark the session as changed.
                                this.changed = false;
                            } catch (final ITException e) {
                            }
                        }
                    }
                }

                // Entries whose resources are no longer accessible are announced and then removed
                // through the iterator, which allows removal during iteration.
                final Iterator<Map.Entry<String, debugFile>> it = this.debugfiles.entrySet().iterator();
                while (it.hasNext()) {
                    final debugFile file = it.next().getValue();
                    if (!file.getResource().isAccessible()) {
                        final PropertyChangeEvent event = new PropertyChangeEvent(this,
                                "com.ca.intertest.ui.views.debug", file, null);
                        this.firePropertyChangeListeners(event);

                        it.remove();
                    }
                }
            } catch (final CoreException e) {
                Logger.loggit(e);
            }
        } else {
            // For an inaccessible project the map is emptied without firing events.
            this.debugfiles.clear();
        }

    }

    /**
     * removeDebugfile only deletes the workspace file and never touches the map. Entries leave the
     * map when the REMOVED delta is handled, which can be during the delete itself, so a copy of
     * the files is walked.
     */
    public synchronized void deleteAllDebugfiles() {
        final Iterator<debugFile> it = new ArrayList<>(this.debugfiles.values()).iterator();
        while (it.hasNext()) {
            final debugFile file = it.next();
            this.removeDebugfile(file);
        }
    }

    /**
     * Deletes the workspace file only if its name is still mapped. A read-only file is made
     * writable first, since the delete would otherwise fail. changed is set before the delete, and
     * failures are logged.
     */
    private synchronized void removeDebugfile(debugFile debugfile) {
        final String key = debugfile.getResource().getName();
        if (this.debugfiles.containsKey(key)) {
            try {
                final IFile ifile = (IFile) debugfile.getResource();
                if (ifile.exists()) {
                    final ResourceAttributes attrs = ifile.getResourceAttributes();
                    if (attrs != null) {
                        if (attrs.isReadOnly()) {
                            attrs.setReadOnly(false);
                            ifile.setResourceAttributes(attrs);
                        }
                    }
                    this.changed = true;
                    ifile.delete(true, null);
                }
            } catch (final CoreException e) {
                Logger.loggit(4, Messages.debugSession_10, e);
            }
        }
    }

    public synchronized void deleteDebugfile(debugFile debugfile) {
        if (debugfile != null) {
            final String key = debugfile.getResource().getName();
            if (this.debugfiles.containsKey(key)) {
                // Deleting a main module first deletes every file with the same monitor state
                // whose name starts with its prefix, recursing for any that are main modules too.
                // getMonitored returns a copy, so map changes during these deletes do not disturb
                // the loop.
                if (debugfile.isMainModule()) {
                    final String prefix = debugfile.getPrefix();
                    for (final debugFile item : this.getMonitored(debugfile.isMonitor())) {
                        if (item.getName().startsWith(prefix)) {
                            this.deleteDebugfile(item);
                        }
                    }
                }
                // If the prefix loop already deleted this file, either the map no longer holds it
                // or its file no longer exists, so this call does nothing.
                this.removeDebugfile(debugfile);
            }
        }

    }

    public final void setChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public String toString() {
        return this.getTitle();
    }

    public Integer getUID() {
        return this.uid;
    }

    public abstract void setDebug();

    public synchronized void resetDebug() {
        // The order matters: debugging stops and the talker is shut down and dropped before the
        // snapshot is written, and only then are monitored files reset.
        this.debugging = false;
        if (this.talker != null) {
            this.talker.Shutdown();
        }
        this.talker = null;
        this.putSnapshot();
        for (final Map.Entry<String, debugFile> entry : this.debugfiles.entrySet()) {
            final debugFile item = entry.getValue();
            if (item.isMonitor()) {
                item.setEntered(false);
                for (final BreakpointMarker breakpoint : item.getBreakpointmarkers()) {
                    breakpoint.setBreakpointID(0); // Eliminate all existing breakpoint ID's;
                }
            }
        }
        // Only the archived history is cleared; current tracelog records are kept.
        this.tracelogHistory.clear();
        this.tracelogHistoryNumber = 0;
    }

    /**
     * Empty hook for subclasses.
     */
    public void postMessage(DebugMessage message) {
    }

    public FileServer getServer() {
        return this.fileServer;
    }

    public void setServer(FileServer fileServer) {
        // With no server set, the call always persists, even for null, which saves a null ID. With
        // a server set, an equal argument does nothing.
        if (this.fileServer == null || !this.fileServer.equals(fileServer)) {
            this.fileServer = fileServer;
            if (fileServer != null) {
                this.store.setValue("com.ca.intertest.server", fileServer.getUUIDString());
            } else {
                this.store.setValue("com.ca.intertest.server", null);
            }
            this.store.save();
        }
    }

    public abstract boolean isCICS();

    public abstract boolean isBatch();

    /**
     * Returns null when the talker is missing or inactive. Subclasses reading the field directly
     * get the inactive talker too.
     */
    public DebugTalker getTalker() {
        if (this.talker != null) {
            if (this.talker.isActive()) {
                return this.talker;
            }
        }

        return null;
    }

    public void setTalker(DebugTalker talker) {
        this.talker = talker;
    }

    public WSConnection getConnection() {
        return this.connection;
    }

    public void setConnection(WSConnection connection) {
        this.connection = connection;
    }

    public abstract void suspendSession();

    public abstract void endSession();

    @Override
    public void fireDebugMessageListeners(debugEvent event) {
        synchronized (this.debugListeners) {
            for (final Object listener : this.debugListeners.getListeners()) {
                ((IDebugListener) listener).debugEventOccured(event);
            }
        }
    }

    /**
     * Delivers to every listener except those whose class is exactly
     * DebugTreeContentProvider.debugListener; subclasses of that class still receive the event.
     */
    public void fireDebugMessageListenersForVisualDebugger(debugEvent event) {
        for (final Object listener : this.debugListeners.getListeners()) {
            if (!listener.getClass().equals(DebugTreeContentProvider.debugListener.class)) {
                ((IDebugListener) listener).debugEventOccured(event);
            }
        }
    }

    /**
     * Delivers only to listeners that are debugCICSSession, debugBatchSession or BacktracePage
     * instances.
     */
    public void fireDebugMessageListenersDummy(debugEvent event) {
        synchronized (this.debugListeners) {
            for (final Object listener : this.debugListeners.getListeners()) {
                if (listener instanceof debugCICSSession || listener instanceof BacktracePage
                        || listener instanceof debugBatchSession) {
                    ((IDebugListener) listener).debugEventOccured(event);
                }
            }
        }
    }

    @Override
    public void removeDebugListener(IDebugListener listener) {
        synchronized (this.debugListeners) {
            this.debugListeners.remove(listener);
        }
    }

    @Override
    public void addDebugListener(IDebugListener listener) {
        synchronized (this.debugListeners) {
            if (listener != null) {
                this.debugListeners.add(listener);
            }
        }
    }

    /**
     * Deletes markers on the project and below that are disabled under either flag name, RBP
     * markers whose "cmd" is 0 or missing, and every project breakpoint marker. A CoreException on
     * one marker skips that marker and the loop continues.
     */
    private void removedisabledMarkers() {
        try {
            final IMarker[] markers = this.getResource().findMarkers("com.ca.intertest.intertestmarker", true,
                    IResource.DEPTH_INFINITE);
            for (final IMarker marker : markers) {
                if (marker.exists()) {
                    try {
                        Object result = marker.getAttribute("BREAKPOINT_ENABLED");
                        if (result != null) {
                            // Boolean.parseBoolean gives false for anything other than "true" in
                            // any case, so a value such as "yes" counts as disabled.
                            if (!Boolean.parseBoolean(result.toString())) {
                                marker.delete();
                                continue;
                            }
                        }
                        result = marker.getAttribute("enabled");
                        if (result != null) {
                            if (!Boolean.parseBoolean(result.toString())) {
                                marker.delete();
                                continue;
                            }
                        }
                        result = marker.getType();
                        if (result != null) {
                            if (result.toString().equals("com.ca.intertest.breakpoint.rbp")) {
                                // The "cmd" attribute defaults to 0, so an RBP marker without it
                                // is deleted.
                                final short commandID = (short) marker.getAttribute("cmd", 0);
                                if (commandID == 0) {
                                    marker.delete();
                                }
                            } else if (result.toString().equals("com.ca.intertest.breakpoint.project")) {
                                marker.delete();
                            }
                        }
                    } catch (final CoreException e) {
                    }

                }
            }
        } catch (final CoreException e) {
        }
    }

    /**
     * post and addBreakpoint lock the session while the queue works; the other queue delegates do
     * not.
     */
    public synchronized void post(IProgressMonitor monitor) throws Exception {
        this.queue.post(monitor);
    }

    public synchronized void addBreakpoint(IMarker marker) throws Exception {
        this.queue.addBreakpoint(marker);
    }

    public void addMonitor(debugFile file) throws Exception {
        this.queue.addMonitor(file);
    }

    public void addBreakpoints(debugFile file) {
        this.queue.addBreakpoints(file);
    }

    public String getMemoryUpdatePassword() {
        return this.memoryUpdatePassword;
    }

    public void setMemoryUpdatePassword(String password) {
        this.memoryUpdatePassword = password;
    }

    // Filter Specifics

    public boolean testAttribute(Object target, String name, String value) {
        // The result depends only on whether the formatted message text is non-empty, not on the
        // values of target, name or value.
        final String args = String.format(Messages.debugSession_12, target.toString(), name, value);

        if (args.length() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public debugSession getSession() {
        return this;
    }

    public abstract String[] getUEXIT(boolean monitor);

    @Override
    public abstract boolean isExecutionCount();

    @Override
    public abstract void setExecutionCount(boolean executionCount);

    @Override
    public abstract boolean isDataMonitor();

    @Override
    public abstract void setDataMonitor(boolean dataMonitor);

    @Override
    public abstract boolean isStatementTrace();

    @Override
    public abstract void setStatementTrace(boolean statementTrace);

    public abstract void buildBreakpointQueue();

    public abstract boolean isDataMonitorOK();

    public abstract String getType();

    public String getVersion() {
        // Reads the stored value on each call, while setVersion compares against the cached field.
        return (String) Attribute.getValue("version", this.getStore());
    }

    public void setVersion(String ver) {
        // A null cached version is treated as "" so the comparison below works; setVersion("")
        // then changes nothing and saves nothing.
        if (this.version == null) {
            this.version = ""; //$NON-NLS-1$
        }
        if (!this.version.equals(ver)) {
            this.version = ver;
            this.store.setValue("version", ver);
            this.store.save();
            // The event carries the session as both old and new value, so listeners must read the
            // new version from the session.
            this.firePropertyChangeListeners(
                    new PropertyChangeEvent(this, "version", this, this));
        }
    }

    public abstract void postSnapshot(Snapshot snapshot, boolean force);

    public void addStatementTrace(IDebug resource, boolean force) throws Exception {
        this.queue.addStatementTrace(resource, force);
    }

    public void addDataMonitor(IDebug resource, boolean force) throws Exception {
        this.queue.addDataMonitor(resource, force);
    }

    public void addExecutionCount(IDebug resource, boolean force, short subId) throws Exception {
        // A negative subId becomes 1 while zero is passed through; for example, -5 is sent as 1.
        if (subId < 0) {
            subId = 1;
        }
        this.queue.addExecutionCount(resource, force, subId);
    }

    public void addRBPBreakpoints() {
        try {
            // Without subtypes and at depth zero, only RBP markers placed on the project itself
            // are found. Only enabled ones are queued, and each failure is logged without stopping
            // the loop.
            final IMarker[] markers = this.getResource().findMarkers("com.ca.intertest.breakpoint.rbp", false,
                    IResource.DEPTH_ZERO);
            for (final IMarker marker : markers) {
                if (marker.exists()) {
                    if (marker.getAttribute("BREAKPOINT_ENABLED", false)) {
                        try {
                            this.addBreakpoint(marker);
                        } catch (final Exception e) {
                            Logger.loggit(e);
                        }
                    }
                }
            }
        } catch (final CoreException e) {
            Logger.loggit(e);
        }

    }

    /**
     * True when no file in the map has been entered yet, including when the map is empty.
     */
    public boolean isFirstModule() {
        for (final Map.Entry<String, debugFile> element : this.debugfiles.entrySet()) {
            if (element.getValue().isEntered()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same as the full overload with no reason text.
     */
    public debugFile refreshFile(String progid, String DSN, boolean monitor, boolean post, boolean notify, int date,
            int time) {
        return this.refreshFile(progid, DSN, monitor, post, notify, date, time, null);
    }

    public debugFile refreshFile(String progid, String DSN, boolean monitor, boolean post, boolean notify, int date,
            int time, String reasonText) {
        // Looked up through getFile(String), so a progid without the ".intertest" suffix still
        // finds the file.
        debugFile file = this.getFile(progid);
        boolean keepCurrentDate = false;
        Member member;
        LoadListing loader;
        boolean checkrefresh = false;

        // An empty DSN matches any stored DSN in the checks below.
        if (DSN == null) {
            DSN = ""; //$NON-NLS-1$
        }
        // If the file is not there, just build it.
        if (file == null) {
            member = new Member();
            // replace removes every ".intertest" occurrence; for example, "PAY.intertest" gives
            // member name "PAY".
            final String membername = progid.replace(".intertest", ""); //$NON-NLS-1$
            member.setName(membername);
            member.setSelectedDate(date);
            member.setSelectedTime(time);
        } else {
            final ResourceProperty filestore = file.getStore();
            // The stored date, time and DSN are read from the file's store; the casts expect the
            // date and time attributes to be Integer.
            final int filedate = (Integer) Attribute.getValue("gt_m_jul", filestore);
            final int filetime = (Integer) Attribute.getValue("gt_m_tim", filestore);
            final String fileDSN = Attribute.getValue("dsn", filestore).toString();

            // These two reason texts force a reload with the stored date and time. The reason is
            // cleared, so LoadListing receives null for them.
            if (reasonText != null && (reasonText.equalsIgnoreCase("CompositeSetupPage")
                    || reasonText.equalsIgnoreCase("CICSQueueBreakpoints"))) {
                keepCurrentDate = true;
                reasonText = null;
            }
            // file dates exist and match...
            if (filedate == date && filetime == time && date != 0 && time != 0 && (DSN.length() == 0
                    || DSN.equalsIgnoreCase(fileDSN)) && !keepCurrentDate) {
                file.setMonitor(monitor, post);
                return file; // if the date and time are valid and match...
            }

            // debug program has date and time, selected is unknown...
            if ((date == 0 || time == 0) && filedate != 0 && filetime != 0 && (DSN.length() == 0
                    || DSN.equalsIgnoreCase(fileDSN)) && !keepCurrentDate) {
                file.setMonitor(monitor, post);
                return file;
            }

            // When the stored values are reused, the stored DSN replaces the caller's too.
            if (keepCurrentDate && filedate != 0 && filetime != 0) {
                date = filedate;
                time = filetime;
                DSN = fileDSN;
            }

            // The selected date and time are saved before the load and saved again after it.
            filestore.setValue("gt_m_jul", date);
            filestore.setValue("gt_m_tim", time);
            filestore.save();

            // file exists and the date has changed.
            member = new Member(file);
            member.setOverwrite(false);
            member.setSelectedDate(date);
            member.setSelectedTime(time);
            // Only an existing file can raise the refresh warning below, and only when the caller
            // asked to be notified.
            checkrefresh = notify;
        }
        member.setMonitor(monitor);
        member.setDsn(DSN);
        final FileConnection connection = new FileConnection(this.getServer());
        loader = new LoadListing(connection, member, this, reasonText);
        try {
            // A failed load is replaced by a dummy build for the same member, so getResult below
            // still has a value.
            loader.run();
        } catch (final Exception e) {
            loader.buildDummy(e, member);
        }

        final int result = loader.getResult();
        // Looked up again by progid, so a file that was missing before the load is used here if it
        // is now in the map.
        file = this.getFile(progid);
        final Display display = Display.getDefault();
        switch (result) {
            // Result 1 warns the user only when the file already existed, notification was
            // requested, and the file carries enabled breakpoints or monitor markers. The dialog
            // is shown on the UI thread without holding up the caller: a session post waiting for
            // it held up a break's listeners, which post on the UI thread, and the workbench hung.
            case 1:
                if (file != null) {
                    if (checkrefresh && this.countBreakpoints(file) > 0) {
                        if (display != null) {
                            final String filetext = file.getName();
                            display.asyncExec(new Runnable() {
                                @Override
                                public void run() {
                                    MessageDialog.openInformation(null, Messages.debugSession_16,
                                            String.format(Messages.debugSession_17, filetext));
                                }
                            });
                        }
                    }
                }
        }
        // For a file found after the load, the date and time are stored and its monitor state is
        // set even when the load failed.
        if (file != null) {
            final ResourceProperty filestore = file.getStore();
            filestore.setValue("gt_m_jul", date);
            filestore.setValue("gt_m_tim", time);
            filestore.save();

            file.setMonitor(monitor, post);
        }
        return file;
    }

    /**
     * Counts enabled breakpoint markers of any subtype plus every monitor marker, enabled or not.
     * For example, 2 enabled and 1 disabled breakpoints with 3 monitors give 5. A CoreException
     * returns the count reached so far.
     */
    private int countBreakpoints(debugFile file) {
        int count = 0;
        try {
            IMarker[] markers = file.getResource().findMarkers("com.ca.intertest.breakpoint", true,
                    IResource.DEPTH_ZERO);
            for (final IMarker element : markers) {
                final boolean enabled = element.getAttribute("BREAKPOINT_ENABLED", false);
                if (enabled) {
                    count++;
                }
            }
            markers = file.getResource().findMarkers("com.ca.intertest.monitor", true,
                    IResource.DEPTH_ZERO);
            count = count + markers.length;
        } catch (final CoreException e) {
        }
        return count;
    }

    @Override
    public BreakpointMarker getBreakpointMarker(long ID) {
        if (this.breakpointmarkers == null) {
            this.loadbreakpointmarkers();
        }
        // Boxes the ID and uses the Long overload; Long map keys match by value.
        return this.getBreakpointMarker(new Long(ID));
    }

    // Collects the enabled RBP breakpoint markers placed on the project itself.
    private void loadbreakpointmarkers() {
        // The map is assigned before the loop, so addBreakpointMarker sees a non-null cache and
        // does not call back into this method.
        this.breakpointmarkers = new HashMap<>();
        try {
            final IMarker[] markers = this.project.findMarkers("com.ca.intertest.breakpoint", true,
                    IResource.DEPTH_ZERO);
            for (final IMarker marker : markers) {
                if (marker.exists()) {
                    if (marker.getAttribute("BREAKPOINT_ENABLED", false)) {
                        try {
                            final String type = marker.getType();
                            if (type != null) {
                                if ("com.ca.intertest.breakpoint.rbp".equals(type)) {
                                    this.addBreakpointMarker(marker);
                                }
                            }
                        } catch (final Exception e) {
                            Logger.loggit(e);
                        }
                    }
                }
            }
        } catch (final CoreException e) {
        } catch (final Exception e) {
            // Errors other than CoreException reset the cache to null, so the next lookup tries
            // the load again.
            this.breakpointmarkers = null;
        }
    }

    @Override
    public BreakpointMarker getBreakpointMarker(Long ID) {
        if (this.breakpointmarkers == null) {
            this.loadbreakpointmarkers();
        }
        return this.breakpointmarkers.get(ID);
    }

    /**
     * Does nothing if the cache has not been built yet.
     */
    protected void removeBreakpointMarker(IMarker marker) {
        if (this.breakpointmarkers != null) {
            final Long id = new Long(marker.getId());
            this.breakpointmarkers.remove(id);
        }
    }

    /**
     * Returns null for markers that are not breakpoint subtypes. An existing cache entry with the
     * same marker ID is returned instead of a new one. Markers added through deltas can be any
     * breakpoint subtype, while the initial load takes only RBP markers. Any exception gives
     * whatever was found so far.
     */
    @Override
    public BreakpointMarker addBreakpointMarker(IMarker marker) {
        BreakpointMarker item = null;
        try {
            if (!marker.isSubtypeOf("com.ca.intertest.breakpoint")) {
                return null;
            }

            if (this.breakpointmarkers == null) {
                this.loadbreakpointmarkers();
            }

            final Long id = new Long(marker.getId());
            item = this.getBreakpointMarker(id);
            if (item == null) {
                item = new BreakpointMarker(marker);
                this.breakpointmarkers.put(id, item);

            }
        } catch (final Exception e) {

        }
        return item;
    }

    /**
     * Return the breakpoint markers associated with this session
     *
     * @return a list of breakpoints
     */
    @Override
    public synchronized BreakpointMarker[] getBreakpointmarkers() {
        // Entries whose markers no longer exist are left out of the array but stay in the cache.
        if (this.breakpointmarkers == null) {
            this.loadbreakpointmarkers();
        }
        final ArrayList<BreakpointMarker> list = new ArrayList<>(this.breakpointmarkers.size());
        for (final Map.Entry<Long, BreakpointMarker> bmarker : this.breakpointmarkers.entrySet()) {
            final BreakpointMarker item = bmarker.getValue();
            if (item.exists()) {
                list.add(item);
            }
        }
        return list.toArray(new BreakpointMarker[list.size()]);
    }

    /**
     * Searches by the breakpoint ID, not the marker ID, by a linear scan returning the first
     * match. It does not build the cache, so it returns null until another lookup has loaded it.
     */
    @Override
    public BreakpointMarker getBreakpointMarkerbyID(long breakpointID) {
        if (this.breakpointmarkers == null) {
            return null;
        }

        for (final BreakpointMarker item : this.breakpointmarkers.values()) {
            if (item.getBreakpointID() == breakpointID) {
                return item;
            }

        }
        return null;
    }

    public abstract void sendUnsetBreakpointsMessages();

    public abstract void sendUnsetMonitorMessages();

    public void removeMonitor(debugFile file) {
        this.queue.removeMonitor(file);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        final Object oldvalue = event.getOldValue();
        final Object newvalue = event.getNewValue();

        if (event.getSource() instanceof ServerList) {
            // A server-list event with an old value and no new value is a removal. Only removal of
            // the session's own server clears it, and setServer persists that.
            if (oldvalue != null && newvalue == null) {
                if (this.fileServer != null && this.fileServer.equals(oldvalue)) {
                    this.setServer(null);
                }
            }
            return;
        }

        // Store or session events for the server key resolve the new ID. fileServer is replaced
        // even if the lookup returns null, and a different canonical UUID string is saved back.
        if (event.getProperty().equals("com.ca.intertest.server")) {
            if (newvalue != null) {
                final String serverID = newvalue.toString();
                this.fileServer = this.serverlist.getFileServer(serverID);
                if (this.fileServer != null && !serverID.equals(this.fileServer.getUUIDString())) {
                    this.store.setValue("com.ca.intertest.server", this.fileServer.getUUIDString());
                    this.store.save();
                }
                return;
            }
        }
    }

    /**
     * Makes a new uid and persists it, unlike setUID, which changes only the field.
     */
    public void resetUID() {
        this.uid = IntertestPlugin.generateUID();
        this.store.setValue("uid", this.uid.intValue());
        this.store.save();
    }

    public void setTraceInfo(CVMI cvmi) {
        short steptype;
        boolean foundit = false;
        // Submessage ID 4 subtracts the step count and 8 adds it; other IDs leave the position
        // unchanged. For example, currentIP 10 with a count of 3 under ID 4 gives 7.
        for (final DebugMessage message : cvmi.getMessages()) {
            if (message instanceof ExecuteMessage || message instanceof BackStepMessage) {
                steptype = message.getSubmessageID();
                switch (steptype) {
                    case 4:
                        this.currentIP = this.currentIP - ((BackStepMessage) message).getCount();
                        foundit = true;
                        break;
                    case 8:
                        this.currentIP = this.currentIP + ((BackStepMessage) message).getCount();
                        foundit = true;
                        break;
                }
            }
        }

        // With no step message, a negative position or a position past the current log size
        // (history not counted), the position becomes 0. For example, with a log of 5 records, 7
        // becomes 0.
        if (!foundit || this.currentIP < 0 || this.currentIP > this.tracelog.size()) {
            this.currentIP = 0;
        }
    }

    public boolean isWideRegs() {
        // The getters read the store on each call; the matching setters compare against fields
        // cached in the constructor.
        return (Boolean) Attribute.getValue("wide_regs", this.getStore());
    }

    /**
     * The setters persist the flag under its key and fire an event named after it, with the
     * session as both values, so listeners must read the new flag from the session.
     */
    public void setWideRegs(boolean wideRegs) {
        if (this.wideRegs != wideRegs) {
            this.wideRegs = wideRegs;
            this.store.setValue("wide_regs", wideRegs);
            this.store.save();
            this.firePropertyChangeListeners(
                    new PropertyChangeEvent(this, "wide_regs", this, this));
        }
    }

    public boolean isAFloat() {
        return (Boolean) Attribute.getValue("afloat", this.getStore());
    }

    public void setAFloat(boolean afloat) {
        if (this.AFloat != afloat) {
            this.AFloat = afloat;
            this.store.setValue("afloat", afloat);
            this.store.save();
            this.firePropertyChangeListeners(
                    new PropertyChangeEvent(this, "afloat", this, this));
        }
    }

    public boolean isStepAfter() {
        return (Boolean) Attribute.getValue("step_after", this.getStore());
    }

    public void setAfter(boolean stepafter) {
        if (this.stepAfter != stepafter) {
            this.stepAfter = stepafter;
            this.store.setValue("step_after", stepafter);
            this.store.save();
            this.firePropertyChangeListeners(
                    new PropertyChangeEvent(this, "step_after", this, this));
        }
    }

    public boolean isDefaultStatementTraceForAutomaticallyAddedPrograms() {
        return (Boolean) Attribute.getValue("default_statement_trace", this.getStore());
    }

    public void setDefaultStatementTraceForAutomaticallyAddedPrograms(
            boolean defaultStatementTraceForAutomaticallyAddedPrograms) {
        if (this.defaultStatementTraceForAutomaticallyAddedPrograms != defaultStatementTraceForAutomaticallyAddedPrograms) {
            this.defaultStatementTraceForAutomaticallyAddedPrograms = defaultStatementTraceForAutomaticallyAddedPrograms;
            this.store.setValue("default_statement_trace",
                    defaultStatementTraceForAutomaticallyAddedPrograms);
            this.store.save();
            this.firePropertyChangeListeners(
                    new PropertyChangeEvent(this, "default_statement_trace", this, this));
        }
    }

    public ArrayList<BacktraceLogMessage.TraceLogRecord> getTracelog() {
        // Returns a new list with the history first and the current records after it; the record
        // objects themselves are shared.
        final ArrayList<BacktraceLogMessage.TraceLogRecord> workTracelog = new ArrayList<>(tracelogHistory);
        workTracelog.addAll(tracelog);
        return workTracelog;
    }

    /**
     * Moves the current records into the history and records the last one's sequence number as the
     * filter for later fetches. An empty current log leaves that number unchanged.
     */
    public void archiveTracelog() {
        tracelogHistory.addAll(tracelog);
        if (tracelog.size() > 0) {
            tracelogHistoryNumber = tracelog.get(tracelog.size() - 1).seqnumber;
        }
        tracelog.clear();
    }

    protected void setTraceLog(CVMO cvmo) {
        // Tracing needs statement trace on the talker's file. For isCICS() sessions, a monitored
        // file with statement trace and a term or tran ID is also enough.
        boolean doit = this.talker == null ? false : this.talker.getDebugfile().isStatementTrace();
        boolean sttrend = false;

        if (!doit && this.isCICS()) {
            outerloop: for (final debugFile item : this.getMonitored(true)) {
                if (item.isStatementTrace()) {
                    if (item.isTermID() || item.isTranID()) {
                        doit = true;
                        break outerloop;
                    }
                }
            }
        }
        // When tracing is not enabled, the position and current log are reset, but the history is
        // kept.
        if (!doit) {
            this.currentIP = 0;
            this.tracelog.clear();
            return;
        }

        doit = false;
        for (final DebugMessage message : cvmo.getMessages()) {
            switch (message.getMessageID()) {
                // Message ID 4 resets the current trace and stops without fetching. Message ID 1
                // can start a new trace, which clears the history, and can mark the trace end.
                // Break types 10 and 11 end the method without a fetch.
                case 4:
                    this.currentIP = 0;
                    this.tracelog.clear();
                    return;
                case 1:
                    if (message.isNewStatementTrace()) {
                        this.tracelogHistory.clear();
                        this.tracelogHistoryNumber = 0;
                    }
                    if (message.isStatementTraceEnd()) {
                        sttrend = true;
                    }
                    final int type = this.talker.getBreakType();
                    switch (type) {
                        case 10:
                        case 11:
                            return; // no back trace...
                    }
                    // Case 1 falls through to default, which only breaks, so doit stays true.
                    doit = true; // tell it to perform a trace.
                default:
                    break;
            }
        }
        if (!doit) {
            return;
        }

        final CVMI cvmi = new CVMI(); // Get the trace back message.
        cvmi.addMessage(new GetTracelogMessage());
        CVMO cvmotrace = null;
        try {
            // Fetches the trace log from the talker. A failure is logged and resets the position
            // and current log.
            cvmotrace = this.talker.process(cvmi);
        } catch (final Exception e1) {
            Logger.loggit(e1);
            this.currentIP = 0;
            this.tracelog.clear();
            return;
        }
        for (final DebugMessage item : cvmotrace.getMessages()) {
            if (item.getMessageID() == 3) {
                this.currentIP = 0;
                this.tracelog.clear();
                for (final BacktraceLogMessage.TraceLogRecord record : ((BacktraceLogMessage) item).getLogRecords()) {
                    // Only records newer than the last archived one are kept, so archived records
                    // are not listed twice. For example, with tracelogHistoryNumber 20 and records
                    // 18 to 25, records 21 to 25 are kept.
                    if (record.seqnumber > this.tracelogHistoryNumber) {
                        this.tracelog.add(record);
                    }
                }
                this.currentIP = this.tracelog.size() + this.tracelogHistory.size();
                if (sttrend) {
                    if (this.tracelog != null && this.tracelogHistory != null) {
                        // At trace end, a current log the same size as and matching the history is
                        // treated as a repeat of it. The history is then cleared, so archiving
                        // does not double it.
                        if (this.tracelogHistory.size() == this.tracelog.size()) {
                            final boolean newTrace = this.compareTraceRecords(this.tracelog, this.tracelogHistory);
                            if (newTrace) {
                                this.tracelogHistoryNumber = 0;
                                this.tracelogHistory.clear();
                            }
                        }
                    }
                    this.currentIP = this.tracelog.size() + this.tracelogHistory.size();
                    this.archiveTracelog();

                }
            }
        }

    }

    /**
     * Returns true only when the lists are non-empty and every index has an equal program and the
     * same firstStatement (compared with !=). The first mismatch ends the loop with false. The
     * caller passes lists of the same size.
     */
    private boolean compareTraceRecords(ArrayList<BacktraceLogMessage.TraceLogRecord> current,
            ArrayList<BacktraceLogMessage.TraceLogRecord> history) {
        boolean isNewTrace = false;
        for (int i = 0; i < current.size(); i++) {
            final BacktraceLogMessage.TraceLogRecord first = current.get(i);
            final BacktraceLogMessage.TraceLogRecord second = history.get(i);
            if (!first.program.equals(second.program)) {
                isNewTrace = false;
                break;
            }
            if (first.firstStatement != second.firstStatement) {
                isNewTrace = false;
                break;
            }
            isNewTrace = true;
        }
        return isNewTrace;
    }

    public int getCurrentIP() {
        return this.currentIP;
    }

    /**
     * True only for a file with data monitoring while an active talker reports break type 11.
     */
    public boolean isBackTraceStop(debugFile debugfile) {
        if (debugfile == null) {
            return false;
        }

        if (!debugfile.isDataMonitor()) {
            return false;
        }

        if (this.getTalker() == null) {
            return false;

        }
        if (this.getTalker().getBreakType() == 11) {
            return true;
        }
        return false;
    }

    public void clearTracelogs() {
        this.tracelog.clear();
        this.tracelogHistory.clear();
        this.tracelogHistoryNumber = 0;

    }

    /**
     * Appends directly without the sequence-number filter used by setTraceLog.
     */
    public void addRecordToTracelog(BacktraceLogMessage.TraceLogRecord record) {
        this.tracelog.add(record);

    }

    public void setLinelistTracelog(ArrayList<String> lines) {
        // Copies into the existing list, so references returned earlier by getLinelist see the new
        // lines.
        this.lineList.clear();
        for (final String item : lines) {
            this.lineList.add(item);
        }
    }

    public ArrayList<String> getLinelist() {
        return this.lineList;
    }

    public void sendMessage() {
        this.messageForVisualDebugger = "yes";

    }

    public String getMessage() {
        return this.messageForVisualDebugger;

    }

    public boolean isFinished() {
        return this.finished;
    }

    public void setFinished(boolean sessionStatus) {
        this.finished = sessionStatus;
    }

    /**
     * Changes only the field; unlike resetUID, nothing is saved to the store.
     */
    public void setUID(Integer uid) {
        this.uid = uid;
    }

    public Job getInitializationJob() {
        return this.initializationJob;
    }

    public void setInitializationJob(Job initializationJob) {
        this.initializationJob = initializationJob;
    }

}
