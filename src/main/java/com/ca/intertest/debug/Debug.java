/*
 * Keeps one debug session for each workspace project that carries the debug nature, behind a
 * single eagerly built instance. The constructor refreshes the workspace root and loads sessions
 * for accessible projects, and only then registers a post-change resource listener. That
 * listener's visitor adds, refreshes or drops sessions as project deltas arrive. It reports each
 * change as a property change event whose old and new values are the removed and added sessions.
 * Events are suppressed while the silent flag is set, which holds throughout load. The class also
 * keeps view and action listener lists, opens or reuses lister editors on the UI thread, and
 * exposes the session of a registered load-trace action.
 */
package com.ca.intertest.debug;

import com.ca.intertest.common.IActionListener;
import com.ca.intertest.common.IViewConnector;
import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.tools.ITException;
import com.ca.intertest.ui.actions.LoadTraceDataAction;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

/*******************************************************************
 * 
 * This class is the root map of the debug resource tree for a given
 * workspace.  It holds one debug session for each InterTest project
 * and keeps them in step with workspace resource changes.</p>
 * <p>This class is a singleton.</p>
 * 
 ******************************************************************/
public final class Debug {
	static final String cacopyright = "Copyright \u00a9 2017 CA";
	
	/**
	 * Built when the class is initialized, so the first call to getInstance runs the constructor,
	 * which touches the workspace and registers the resource listener.
	 */
	private static final Debug debug=new Debug();
	
	/**
	 * Holds every session created, including ones whose project has since become inaccessible; the
	 * public getters filter those out, but hasChildren does not.
	 */
	private ArrayList<debugSession> sessions;
	
	private ListenerList propertyChangeListeners = new ListenerList();
	
	private IWorkspaceRoot root;
	
	/**
	 * Starts true and stays true for the whole of load, so firePropertyChangeListeners drops any
	 * event raised before the constructor finishes.
	 */
	private boolean runsilent = true;
	
	private IResourceChangeListener listener;
	
    private ArrayList<IViewConnector> viewsList = new ArrayList<IViewConnector>();
    
    /**
     * Shared between openListerEditor and the Runnables it hands to the UI thread, which write the
     * found or opened editor here for the caller to return.
     */
    private IEditorPart editor;
    
    private ArrayList<IActionListener> actionListener = new ArrayList<IActionListener>();
    
    private LoadTraceDataAction loadTraceAction = null;
	
	private Debug(){
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		root = workspace.getRoot();
		try {
			// A refresh failure is ignored, and load then works from whatever project list the
			// root already has.
			root.refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());
		} catch (CoreException e) {
		}
		sessions = new ArrayList<debugSession>();
		// Loading runs before the listener is added, so projects present at start are picked up by
		// load and later changes by the delta walker.
		load();
		
		listener = new ResourceChangeListener();
		workspace.addResourceChangeListener(listener, IResourceChangeEvent.POST_CHANGE);
	}
	
	private void disposeAll(){
		if (listener != null) {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(listener);
			listener = null;
		}
		Iterator<debugSession> it = sessions.iterator();
		while (it.hasNext()) {
			debugSession item = it.next();
			item.dispose();
		}
	}
	
	private void load(){
		runsilent = true;
		IProject[] projects = root.getProjects();
		for (IProject project : projects) {
			try {
				// Closed or missing projects are skipped; a failing nature check or session
				// creation is logged and the loop goes on to the next project.
				if (project.isAccessible() && project.hasNature("com.ca.intertest.natures.intertest")){
					addDebugSession(project);
				}
			} catch (CoreException e) {
				Logger.loggit(e);
			} catch (ITException e) {
				Logger.loggit(e);
			}
		}
		
		//in case debug sessions turned up missing...
		Iterator<debugSession> it=sessions.iterator();
		// Because runsilent is still true here, the removal events built in this loop are not
		// delivered to listeners.
		while (it.hasNext()){
			debugSession item = it.next();
			if (!item.getResource().isAccessible()){
				PropertyChangeEvent event = new PropertyChangeEvent(this, "com.ca.intertest.ui.views.debug",item, null);
				firePropertyChangeListeners(event);
				it.remove();
			}
		}
		runsilent = false;
	}
	
	//add or remove property change listeners
    
    /**
     * 
    *This method will add Listener to the common listener list.
     */
    public synchronized void addPropertyChangeListener(IPropertyChangeListener listener){
    	propertyChangeListeners.add(listener);
    }
    
    /**
     * 
     *This method passes the event to all registered listeners unless running silent.
     */
    public synchronized void firePropertyChangeListeners(PropertyChangeEvent event){
    	// Listeners run on the caller's thread while this object's lock is held.
    	if (!runsilent){
    		for (Object listener : propertyChangeListeners.getListeners()) {
    			((IPropertyChangeListener)listener).propertyChange(event);
    		}
    	}
    }
    
    public final List<debugSession> getSessions(){
    	// Builds a fresh list holding only sessions whose project is accessible, so callers can
    	// change it without touching the internal list.
    	ArrayList<debugSession> sessionlist=new ArrayList<debugSession>(sessions.size());
    	for (debugSession session: sessions){
    		if (session.getResource().isAccessible()) {
    			sessionlist.add(session);
    		}
    	}
		return (sessionlist);
	}
    
    public debugSession getSession(Integer uid){
    	// A null uid returns null at once; otherwise the first accessible session for which
    	// equals(uid) holds is returned.
    	if (uid == null) return (null);
    	for (debugSession session: sessions) {
    		if (session.equals(uid)) {
    			if (session.getResource().isAccessible()) {
    				return (session);
    			}
    		}
    	}
		return null;
	}
    
    public debugSession getSession(IResource res){
	    // Matches on the resource's project, so any file in a project finds that project's
	    // session; accessibility is not checked here.
	    IProject proj = res.getProject();
		for (debugSession session : sessions) {
			IResource resource = session.getResource();
			if (resource.equals(proj)) {
				return (session);
			}
		}
	    return null;
    }
    
    public debugSession addDebugSession(IResource res) throws ITException{
    	try {
			// Refreshing first makes the project's direct members current before a session is
			// built from them.
			res.refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());
		} catch (CoreException e) {
			//ignore this error, go on anyway.
		}
    	
    	debugSession session = getSession(res);
    	if (session == null) {
    		try {
    			IProject project = res.getProject();
	    		// Projects carrying this second nature id get a debugCICSSession, all others a
	    		// debugBatchSession.
	    		if (project.hasNature("com.ca.intertest.natures.cics")) {
	    			session = new debugCICSSession(project, this);
	    		} else {
	    			session = new debugBatchSession(project, this);
	    		}
	    		// If the new session's UID equals an existing one, an error is logged and resetUID
	    		// is called on the new session before it is added.
	    		for (debugSession item: sessions){
	    			if (item.getUID().equals(session.getUID())){
	    				Logger.loggit(IStatus.ERROR, String.format(Messages.Debug_1, session.getName()));
	    				session.resetUID();
	    			}
	    		}
	    		sessions.add(session);
	    		
			} catch (CoreException e) {
			}
    	}
		// For a file, the session, whether new or found, also gets that file as a debug file; for
		// a project only the session is returned.
		if (res.getType() == IResource.FILE) {
			//this applies only if we're adding a single debugfile
			session.addDebugfile(res);
		}
		return (session);
    }
    
    public void removeDebugSession(final debugSession session){
    	if (session.getResource().exists()) {
			IWorkspaceRunnable killit = new IWorkspaceRunnable(){
				public void run(IProgressMonitor monitor) throws CoreException {
				    IProject project = (IProject) session.getResource();
				    // The default flag deletes the project's content. If the description carries a
				    // location URI, only the .project file and the debug files are removed, and
				    // the rest of the content is kept; so is all of it when the description cannot
				    // be read (a closed project), as its location is then unknown.
				    int deleteFlag = IResource.ALWAYS_DELETE_PROJECT_CONTENT;
				    try{
				        IProjectDescription description = project.getDescription();
				        URI path = description.getLocationURI();   
				        if (path != null){
				            deleteFlag = IResource.NEVER_DELETE_PROJECT_CONTENT;
				            IResource projectfile = project.findMember(".project");
				            projectfile.delete(true, null);
				            session.deleteAllDebugfiles();  //delete all debug files
				        }
				    }catch (CoreException e){
				        Logger.loggit(e);
				        deleteFlag = IResource.NEVER_DELETE_PROJECT_CONTENT;
				    }
				    
		    		// KEEP_HISTORY is added to whichever content flag was chosen above.
		    		project.delete(deleteFlag | IResource.KEEP_HISTORY, null);
				}
			};
			try {
				// Runs under the project as scheduling rule with AVOID_UPDATE, so the deletes
				// reach listeners as one resource change. The resulting REMOVED delta reaches
				// DeltaWalker, which drops the session from the list and disposes it.
				ResourcesPlugin.getWorkspace().run(killit, session.getResource(), IWorkspace.AVOID_UPDATE, null);
			} catch (CoreException e) {
				Logger.loggit(e);
			}
    	}
    } 
    
    /**
     * 
     *This method remove listener from the listeners list.
     */
    public void removePropertyChangeListener(IPropertyChangeListener listener){
    	if (listener != null){
    		propertyChangeListeners.remove(listener);
    	}
    }
    
    public boolean hasChildren(){
    	if (sessions.size() > 0){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    public IDebug getResource(IResource resource){
    	debugSession session = getSession(resource);
    	if (session != null) {
    		// A file yields the session's debug file for it and a project yields the session
    		// itself; other resource types fall through to null.
    		switch (resource.getType()){
    		case IResource.FILE:
    			return (session.getFile(resource));
    		case IResource.PROJECT:
    			return (session);
    		}	
    	}
    	return null;
    }
    
    public static final synchronized Debug getInstance(){
    	return debug;
    }
    
    public static final void dispose(){
    	// The resource listener is removed only on the first call, while sessions are disposed on
    	// every call and stay in the list.
    	debug.disposeAll();
    }
    
    private class DeltaWalker implements IResourceDeltaVisitor{

    	/**
    	 * Returning true on every path lets the walk go down from the workspace root, whose
    	 * project is null, into each project delta; only project-level deltas are acted on.
    	 */
    	public synchronized boolean visit(IResourceDelta delta) {
    		IResource res = delta.getResource();
    		IProject project = res.getProject();
    		if ((project != null) && (res instanceof IProject)) {
    			debugSession session = getSession(res);
    			try {
    				// A delta is handled if a session already exists for the project or the
    				// project has the debug nature; any exception from here on is swallowed and
    				// the walk goes on.
    				if (	(session != null) || (
    							(res.getType() == IResource.PROJECT) && 
    							(project.hasNature("com.ca.intertest.natures.intertest"))
    						)
    					) {
	        			int kind = delta.getKind();
	        			PropertyChangeEvent event = null;
	        			switch (kind){
	        			case IResourceDelta.ADDED:
	        				if (project.isAccessible()) {
	        					// An added project that is accessible gets a session, announced as
	        					// a new value with no old value.
	        					session = addDebugSession(res);
	        					event = new PropertyChangeEvent(this, "com.ca.intertest.ui.views.debug", null, session);
	        				}
	        				break;
	        			case IResourceDelta.REMOVED:
	        				if (session != null) {
	        					// Removal drops the session from the list before disposing it, and
	        					// the event carries it as the old value.
	        					sessions.remove(session);
		        				event = new PropertyChangeEvent(this, "com.ca.intertest.ui.views.debug", session, null);
		        				session.dispose();
		        			}
	        				break;
	        			case IResourceDelta.CHANGED:
	        				if (session == null) {
	        					session = addDebugSession(res);
	        					event = new PropertyChangeEvent(this, "com.ca.intertest.ui.views.debug", null, session);
	        				} else {
	        					// A change to a known project is announced with the same session
	        					// as old and new value; either way the session is then refreshed.
	        					event = new PropertyChangeEvent(this, "com.ca.intertest.ui.views.debug", session, session);
	        				}
	        				session.refresh();
	        				break;
	        			case IResourceDelta.OPEN:
	        				// Opening adds a session; closing removes and disposes the current
	        				// one, as REMOVED does.
	        				if (project.isOpen()) {
	        					session = addDebugSession(res);
	        					event = new PropertyChangeEvent(this, "com.ca.intertest.ui.views.debug", null, session);
	        				} else {
	        					sessions.remove(session);
	    						event = new PropertyChangeEvent(this, "com.ca.intertest.ui.views.debug", session, null);
	    						session.dispose();
	    					}
	        				break;
	        			}
	        			// Cases that built no event, such as an added project that is not
	        			// accessible, notify nobody.
	        			if (event != null){
	        				firePropertyChangeListeners(event);
	        			}
    				}
    			} catch (Exception e){
    				//nothing we can do about this but carry on...
    			}
    			return (true);
    		} else {
    			return (true);
    		}
    	}
    	
    } 
    
    private class ResourceChangeListener implements IResourceChangeListener{

    	public synchronized void resourceChanged(IResourceChangeEvent event) {
    		try {
    			// Each event gets a new walker, and a CoreException from the walk is dropped.
    			event.getDelta().accept(new DeltaWalker());
    		}catch (CoreException e){
    			
    		}
    	}
    	
    }
    
    /**
     * Method to open the lister editor for the requested program,
     * or activate it if it is already open.
     * @param programName
     * @param session
     * @return IEditorPart
     */
    public IEditorPart openListerEditor(final String programName, final debugSession session){
        // A null session yields null without touching the editor field.
        if (session == null) return null;
        // Looks for an open editor on the program's debug file first; the result is also null when
        // the session has no such file.
        editor = findListerEditor(programName,session);
        
        if(editor != null){             
        		// syncExec blocks until the UI thread has run the Runnable, so the editor is
        		// active before it is returned.
        		Display.getDefault().syncExec(new Runnable(){
					public void run() {
					    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(editor);
					}     
				});
        	return editor;
        }
        final debugFile debugfile = session.getFile(programName);
        // When no editor was found, the file is opened in the lister editor from the active part's
        // page. If the session has no file for the program, an error dialog names the program and
        // null is returned, as it is when opening fails.
        Display.getDefault().syncExec(new Runnable(){
			public void run() {
			try {
				IWorkbenchPart part = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPartService().getActivePart();
			    if(debugfile != null){
			        editor = part.getSite().getPage().openEditor(new FileEditorInput((IFile)debugfile.getResource()), "com.ca.intertest.ui.lister");
			    }else{
			        MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.DebugTalker_9, String.format(Messages.DebugTalker_10, programName));
			    }
			} catch (PartInitException e) {
			}    
		}
		});
        return editor;
    }
    
    /**
     *  Checks if the editor is already opened.
     *  @param programName
     *  @param session
     */
    private IEditorPart findListerEditor(final String programName, final debugSession session){
        final debugFile debugfile = session.getFile(programName);
        // Returns null without going to the UI thread when the session has no file for the
        // program.
        if (debugfile == null) return null;
        // The page's search result, null if no editor matches, lands in the shared editor field
        // that is returned once syncExec completes.
        Display.getDefault().syncExec(new Runnable() {
			public void run() {
			    IWorkbenchPart part = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPartService().getActivePart();
			    editor = part.getSite().getPage().findEditor(new FileEditorInput((IFile)debugfile.getResource()));   
			}
		});
        return editor;
    }
    /**
     * Method to add objects of IViewConnector implemented class
     * to ArrayList object.
     * @param item
     */
    public void addItemToViewsList(IViewConnector item){
        viewsList.add(item);
    }
    
    /**
     * method to refresh all the views listed in the arraylist
     */
    public void notifyViewForRefresh(debugSession session){
        // Each registered view is refreshed for the given session in the order views were added.
        Iterator<IViewConnector> it = viewsList.iterator();
        while (it.hasNext()) {
            IViewConnector view = it.next();
            view.refresh(session);
        }
    }

    /**
     * Method to add objects of IActionListener implemented class
     * to the action listener list.
     * @param item
     */
    public void addItemToActionListenerList(IActionListener item){
    	actionListener.add(item);
    }
    
    /**
     * method to remove the item from the action listener list.
     * @param item 
     */
    public void removeItemActionFromListenerList(IActionListener item){
        if (item != null) {
            actionListener.remove(item);
        }
    }
    /**
     * method to notify actions listeners that breakpoint is  performed.
     */
    public void notifyBreakpointActionperformed(){
        // Each listener's actionPerformed runs in the order listeners were added.
        Iterator<IActionListener> it = actionListener.iterator();
        while (it.hasNext()) {
            IActionListener item = it.next();
            item.actionPerformed();
        }
    }
    /**
     * Sets the load trace action.
     * @param loadTraceAction
     */
    public void setLoadTraceAction(LoadTraceDataAction loadTraceAction) {
        this.loadTraceAction = loadTraceAction;
    }
    
    /**
     * DebugSession object from the load trace action. 
     * @return the session, or null if no load trace action is set
     */
    public debugSession getLoadedSession(){
        // Null until setLoadTraceAction has been called with an action.
        if(loadTraceAction != null)
        return loadTraceAction.getSession();
        return null;
    }
}
