/*
 * Sets up and finishes a wizard that creates or edits one breakpoint marker on the resource open
 * in a lister editor. The constructor takes its attribute map from an existing marker, from a map
 * the caller passes in, or from the base defaults. It also gathers a sorted list of program
 * variable names from the editor outline and the breakpoint markers already on the resource. A
 * subclass must call setBreakpointpages before addPages and getStartingPage run. The dialog must
 * call createPageControls before canFinish or performFinish, because both read the dialog stored
 * there. performFinish has the current page build a breakpoint message and turns it into a marker
 * inside one workspace operation.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.common.TreeObject;
import com.ca.intertest.debug.BreakpointMarkerAttributes;
import com.ca.intertest.debug.BreakpointMessageFactory;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.tools.BreakpointMessage;
import com.ca.intertest.tools.ITException;
import com.ca.intertest.ui.lister.ListerEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;
import org.w3c.dom.NamedNodeMap;

/**
 * Abstract base breakpoint wizard
 */
public abstract class AbstractBreakpointWizard extends Wizard {

	static final String cacopyright = "Copyright \ufffd 2017 Example Corp"; //$NON-NLS-1$

	/**
	 * The attribute map is shared with the pages and with BreakpointMessageFactory; performFinish
	 * adds programid and CICS to it before the marker is built from it.
	 */
	protected ListerEditor editor = null;
	protected IMarker marker = null;
	protected Map<String, Object> attributes = null;
	
	/**
	 * Only changes the window title in this class.
	 */
	private boolean global = false;
	final protected boolean isGlobal() {
		return global;
	}
	
	/**
	 * Must be set by the subclass before addPages or getStartingPage, which iterate it directly.
	 */
	private AbstractBreakpointPage[] breakpointpages;
	final protected AbstractBreakpointPage[] getBreakpointpages() {
		return breakpointpages;
	}
	
	final protected void setBreakpointpages(AbstractBreakpointPage[] breakpointpages) {
		this.breakpointpages = breakpointpages;
	}

	/**
	 * Assigned in createPageControls; canFinish and performFinish dereference it, so both need the
	 * controls to exist first.
	 */
	protected IntertestWizardDialog wizardDialog;
	protected IResource resource;
	protected boolean cics;
	protected boolean COBOL;

	protected static final Debug debug = Debug.getInstance();
	protected debugFile debugfile;
	/**
	 * True when the wizard starts from a marker or a map; getStartingPage then calls preLoad on
	 * the page it picks so that page shows those values.
	 */
	protected boolean preload = false;
	/**
	 * Statement number from the attributes, or 0 when the key is absent.
	 */
	protected Integer stmtNumber;
	protected ArrayList<String> variablesList;
	/**
	 * Breakpoint markers already on the resource; never null once the constructor returns.
	 */
	protected IMarker[] markers;
		
	@SuppressWarnings("unchecked")
	public AbstractBreakpointWizard(ListerEditor editor, Object markerOrAttributes) {

		/*
		 * Set editor
		 */
		this.editor = editor;
		
		/*
		 * Get attributes from existing breakpoint marker or build
		 * default attributes
		 */
		if (markerOrAttributes instanceof IMarker) {
			this.marker = (IMarker) markerOrAttributes;
			this.preload = true;
			try {
				// If reading the attributes fails, the default attributes are used.
				this.attributes = marker.getAttributes();
			} catch (CoreException e) {
				Logger.loggit(e);
				this.attributes = BreakpointMarkerAttributes.getBaseAttributes();
			}
		}
		
		else if (markerOrAttributes instanceof Map) {
            // The caller's map is kept as is, so the puts in performFinish also land in that map.
            preload = true;
			attributes = (Map<String, Object>) markerOrAttributes;
		}
		
		else
			attributes = BreakpointMarkerAttributes.getBaseAttributes();
		
		setForcePreviousAndNextButtons(false);
		setNeedsProgressMonitor(false);
		
		/*
		 * Get commonly used objects
		 */
		this.resource = editor.getResource();
		this.cics = debug.getSession(resource).isCICS();
		this.debugfile = (debugFile) debug.getResource(resource);
		

		/*
		 * Get variables names from program
		 */
		final HashMap<String, ArrayList<TreeObject>> names = editor.getOutline().getNames();
		// The name count is an upper bound on the variables kept; trimToSize later drops the
		// unused capacity.
		variablesList = new ArrayList<String>(names.size());

		for (String key : names.keySet()) {		
			// Only the first TreeObject listed under a name decides whether that name counts as a
			// variable.
			final int type = names.get(key).get(0).getType();
            // type 1 marks a variable entry
            if ( type == 1 )
			variablesList.add(key);
		}

		final HashMap<String, NamedNodeMap> altvars = editor.getOutline().getAltVars();

		// Every alternate variable is added, whatever its type.
		if (!altvars.isEmpty()) {
			final Set<String> altKeys = altvars.keySet();
			final Iterator<String> it = altKeys.iterator();

			while (it.hasNext()) {		
				final String key = it.next();				
				variablesList.add(key);
			}
		}

		variablesList.trimToSize();

		// Sorted in natural String order, so for example "B-TOTAL" lists before "C-COUNT".
		Collections.sort(variablesList);
		
		/*
		 * Check language
		 */
        COBOL = (debugfile.getLanguage() == 32);  
			
		/*
		 * Get existing markers
 		 */
		
		try {
			// With subtypes included and DEPTH_ONE, this finds breakpoint markers of any subtype
			// on the resource and its direct children.
			markers = resource.findMarkers("com.ca.intertest.breakpoint", true, IResource.DEPTH_ONE); //$NON-NLS-1$

		} catch (CoreException e) {
			Logger.loggit(e);
		}

		// If findMarkers failed, an empty array lets getMarkers and its callers iterate without
		// null checks.
		if (markers == null)
			markers = new IMarker[0];

		// The value must be an Integer or absent; any other type makes this cast throw.
		stmtNumber = (Integer) attributes.get("stmtNumber"); //$NON-NLS-1$
		
		if (stmtNumber == null)
			stmtNumber = new Integer(0);
	}
		
	public String getWindowTitle() {		
		// The first argument tells a new marker from an existing one; the second reflects the
		// global flag.
		return String.format(Messages.AbstractBreakpointWizard_2, (marker == null 
				? Messages.AbstractBreakpointWizard_3 : Messages.AbstractBreakpointWizard_4), (global ?  Messages.AbstractBreakpointWizard_5 : Messages.AbstractBreakpointWizard_6));
	}
	
	final protected void setGlobal(boolean global) {
		this.global = global;
	}

	public void addPages() {

		for (AbstractBreakpointPage item : breakpointpages)
			addPage(item);
	}

	/**
	 * Only the page now showing decides completion; the other pages are not consulted.
	 */
	public boolean canFinish() {
		final IWizardPage page = wizardDialog.getCurrentPage();

		if (page == null)
			return false;
		
		return page.isPageComplete();
	}
	
	public boolean needsPreviousAndNextButtons() 	{
		return false;
	}
	
	public boolean needsProgressMonitor() {
		return false;
	}
	
	public boolean performFinish() {
		
		if (canFinish()) {
		
			attributes.put("programid", debugfile.getName()); //$NON-NLS-1$
			attributes.put("CICS", isCICS()); //$NON-NLS-1$
			
			// The current page must be an AbstractBreakpointPage; it fills the base fields first,
			// then builds the message.
			final AbstractBreakpointPage page = (AbstractBreakpointPage) wizardDialog.getCurrentPage();	
			page.performBaseFinish();
			
			/*
			 * Create breakpoint message
			 */
			final BreakpointMessage message = page.performFinish();
			
			// With no message, no marker is created and the method returns false, so the dialog
			// stays open.
			if (message != null) {

				// The message values are copied into the attribute map before buildMarker reads
				// that map.
				BreakpointMessageFactory.setAttributes(message, attributes);

				try {

					final IResource res = resource;
					final BreakpointMessage bpMessage = message;
					// Read once here, outside the workspace runnable that uses it.
					final boolean newCICSBP = page.isNewBP();

					// Building the new marker and disabling the old one run in one workspace
					// operation; AVOID_UPDATE batches the resource-change notifications until it
					// ends.
					final IWorkspaceRunnable r = new IWorkspaceRunnable () {

						public void run(IProgressMonitor monitor) throws CoreException {

							try {

								/*
								 * Build new marker if required
								 */

								final IMarker newMarker = BreakpointMessageFactory.buildMarker(attributes, bpMessage, debugfile);

								/*
								 * Update existing marker, if required
								 */

								if ((marker != null) && (newMarker != null)) {

									try {

										// The edited marker is disabled only when a new marker was
										// built and the page reports isNewBP as false.
										if (!newCICSBP) 												
											marker.setAttribute("BREAKPOINT_ENABLED", false); //$NON-NLS-1$

									} catch (CoreException e) {						
										Logger.loggit(e);
									}
								}

							} catch (ITException e) {
								Logger.loggit(e);
							}
						}
					};


					res.getWorkspace().run(r, null, IWorkspace.AVOID_UPDATE, null);

				} catch (Exception e) {
					// Any failure is only logged, and the method still returns true, which closes
					// the dialog.
					Logger.loggit(e);					
				}	
				
				return true;
			}							
		}	
		
		return false;
	}
	
	public void createPageControls(Composite pageContainer) {
		// The container must be an IntertestWizardDialog; it is stored before the pages create
		// their controls.
		this.wizardDialog = (IntertestWizardDialog) getContainer();
		super.createPageControls(pageContainer);
	}
	
	public ListerEditor getEditor() {
		return editor;
	}

	public IMarker getMarker() {
		return marker;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public boolean isCICS() {
		return cics;
	}

	public boolean isCOBOL() {
		return this.COBOL;
	}

	public debugFile getDebugfile() {
		return debugfile;
	}

	public List<String> getVariableNames() {
		return variablesList;
	}

	public IMarker[] getMarkers() {
		return markers;
	}

	/**
	 * Keeps markers whose type equals markerType exactly (subtypes don't match) and whose
	 * BREAKPOINT_ENABLED attribute is true. For example, with three markers of that type of which
	 * one is disabled, two are returned.
	 */
	public IMarker[] getMarkers(String markerType) {
		
		final List<IMarker> markerList = new ArrayList<IMarker>(markers.length);
		String typeOfMarker = null;
		Boolean enabled = null;
		
		for (IMarker marker : markers) {
			
			try {
				typeOfMarker = marker.getType();

				if (markerType.equals(typeOfMarker)) {				
					enabled = (Boolean) marker.getAttribute("BREAKPOINT_ENABLED"); //$NON-NLS-1$

					if (enabled)
						markerList.add(marker);
				}

			} catch (CoreException e) {
				Logger.loggit(e);
			}

		}
			
		return markerList.toArray(new IMarker[markerList.size()]);
	}

	/**
	 * The page type comes from the marker's type, or else from the markerType attribute; the
	 * unconditional type is used when the marker's type can't be read or the attribute is null or
	 * empty.
	 */
	public IWizardPage getStartingPage() {
		
		String type = "com.ca.intertest.breakpoint.unconditional"; //$NON-NLS-1$
		
		if (marker != null) {
			try {
				type = marker.getType();

			} catch (CoreException e) {
				Logger.loggit(e);
			}				
		}
		
		else {
			
			type = (String) attributes.get("markerType"); //$NON-NLS-1$
			
			if ((type == null) || (type.length() == 0))
				type = "com.ca.intertest.breakpoint.unconditional"; //$NON-NLS-1$
		}
		
		for (AbstractBreakpointPage page : breakpointpages) {

			if (page.getMarkerType().equals(type)) {

				if (preload)
					page.preLoad();

				return page;	
			}
		}

		// No page matches the type, so the default starting page is used and no preLoad call is
		// made.
		return super.getStartingPage();
	}

	public Integer getStmtNumber() {
		return stmtNumber;
	}
	
}
