/*
 * Runs a wizard that creates a breakpoint marker on the resource open in a lister editor, or edits
 * an existing one. The constructors record the editor's resource, the session's CICS flag, the
 * debug file, the outline's data names, whether the language is COBOL, and the breakpoint markers
 * already on the resource. addPages takes its attributes from the marker being edited, from a map
 * given to the constructor, or from the base attributes, and shares that one map with a global or
 * line page. performFinish adds attributes for the chosen marker type to the same map, fills in a
 * matching breakpoint message, and builds the new marker inside a workspace operation. When an
 * existing marker was being edited, that marker is then disabled.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.common.TreeObject;
import com.ca.intertest.common.decorator;
import com.ca.intertest.debug.BreakpointMarkerAttributes;
import com.ca.intertest.debug.BreakpointMessageFactory;
import com.ca.intertest.debug.ConditionalBreakpointMessage;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.UnconditionalBreakpointMessage;
import com.ca.intertest.debug.VariableBreakpointMessage;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.tools.BreakpointMessage;
import com.ca.intertest.tools.ITException;
import com.ca.intertest.ui.lister.ListerEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class BreakpointWizard extends Wizard implements INewWizard {

	@SuppressWarnings("unused")
	static final String cacopyright = "Copyright \ufffd 2017 CA"; //$NON-NLS-1$
	private ListerEditor lister = null;
	private IMarker marker = null;
	private IBreakpointPage bpPage;
	private Map<String, Object> attributes = null;
	/**
	 * Maps each section name to its data names, as read from the editor outline when the wizard is
	 * built.
	 */
	public HashMap<String, ArrayList<TreeObject>> dataNames; // Data Names per section
	/**
	 * Breakpoint markers found on the resource at construction; both getMarkers methods read this
	 * array and never refresh it.
	 */
	private IMarker[] markers;
	private IResource resource = null;
	private boolean isCICS;
	private boolean isCOBOL;
	private debugFile debugfile;
	private boolean isGlobal;
	/**
	 * True only when a marker or an attribute map was given to a constructor; canPreLoad reports
	 * it.
	 */
	private boolean preLoad = false;

	private BreakpointWizard() {
		super();
	}

	/**
	 * Edits the given marker; addPages later replaces the attribute map with the marker's own
	 * attributes.
	 */
	public BreakpointWizard(ListerEditor editor, IMarker marker, boolean global) {
		this(editor, global);
		this.marker = marker;
		preLoad = true;
	}

	/**
	 * Seeds the wizard with an attribute map, which setAttributes then keeps instead of the base
	 * attributes.
	 */
	public BreakpointWizard(ListerEditor editor, Map<String, Object> attributes, boolean global) {
		this(editor, global);
		this.attributes = attributes;
		preLoad = true;
	}

	/**
	 * Every public constructor chains here, so the session, debug file, outline names and existing
	 * markers are always looked up from the editor's resource.
	 */
	public BreakpointWizard(ListerEditor editor, boolean global) {
		this();
		this.lister = editor;
		this.resource = lister.getResource();
		this.isCICS = Debug.getInstance().getSession(resource).isCICS();
		this.debugfile = Debug.getInstance().getSession(this.resource).getFile(this.resource);
		this.dataNames = lister.getOutline().getNames(); // from Outline

		int lang = debugfile.getLanguage();
		// 32 is the COBOL language code
		if (lang == 32) {
			this.isCOBOL = true;
		} else {
			this.isCOBOL = false;
		}
		this.isGlobal = global;
		setNeedsProgressMonitor(true);

		try {
			// Retrieve any markers used in this file
			this.markers = resource.findMarkers("com.ca.intertest.breakpoint", true, IResource.DEPTH_ONE); //$NON-NLS-1$
		} catch (CoreException e) {
			Logger.loggit(e);
		}
	}

	@Override
	public String getWindowTitle() {
		// Builds the title from three parts: an action text chosen by whether an existing marker
		// is being edited, a type text chosen by the global flag, and a fixed suffix.
		String action = null;
		String type = null;
		if (marker == null) {
			action = Messages.BreakpointWizard_0;
		} else {
			action = Messages.BreakpointWizard_1;
		}
		if (isGlobal) {
			type = Messages.BreakpointWizard_2;
		} else {
			type = Messages.BreakpointWizard_3;
		}

		return new String(action + type + Messages.BreakpointWizard_4);
	}

	@Override
	public void addPages() {
		// Attributes must be in place before the page is created, because the page receives this
		// same map and fills it in.
		if (marker == null) {
			setAttributes();
		} else {
			try {
				attributes = marker.getAttributes();
			} catch (CoreException e) {
				Logger.loggit(e);
			}
		}

		if (isGlobal) {
			bpPage = new BreakpointGlobalPage(Messages.BreakpointWizard_6);
		} else {
			bpPage = new BreakpointLinePage(Messages.BreakpointWizard_7);
		}

		addPage((IWizardPage) bpPage);
		bpPage.setAttributes(this.attributes);
	}

	@Override
	public IWizardPage getStartingPage() {
		return ((IWizardPage) bpPage);
	}

	@Override
	public boolean performFinish() {

		if (!bpPage.canFinish())
			return false;

		BreakpointMessage message = null;
		// These two attributes are written for every marker type, even one that is rejected below.
		attributes.put("programid", decorator.getShortName(resource)); //$NON-NLS-1$
		attributes.put("CICS", Debug.getInstance().getSession(resource).isCICS()); //$NON-NLS-1$
		// The three checks below match each type against its own literal, so at most one of them
		// fills in message.
		String mrkrType = bpPage.getMarkerType();
        
		// sub_type and the section flag depend on isGlobal: a global unconditional breakpoint gets
		// all_sections true and sub_type 1, and a line one gets false and 2.
		if (mrkrType.equals("com.ca.intertest.breakpoint.unconditional")) { //$NON-NLS-1$
			if (isGlobal) {
				attributes.put("all_sections", new Boolean(true)); //$NON-NLS-1$
				attributes.put("sub_type", 1); //$NON-NLS-1$
			} else {
				attributes.put("all_sections", false); //$NON-NLS-1$
				attributes.put("sub_type", 2); //$NON-NLS-1$
			}
			attributes.put(IMarker.MESSAGE, getMarkerMessage(Messages.BreakpointProperties_unconditional_bp));
			message = new UnconditionalBreakpointMessage();
		}

		// A global conditional breakpoint gets global true and sub_type 4, and a line one gets
		// false and 2.
		if (mrkrType.equals("com.ca.intertest.breakpoint.conditional")) { //$NON-NLS-1$
			if (isGlobal) {
				attributes.put("global", new Boolean(true)); //$NON-NLS-1$
				attributes.put("sub_type", 4); //$NON-NLS-1$
			} else {
				attributes.put("global", false); //$NON-NLS-1$
				attributes.put("sub_type", 2); //$NON-NLS-1$
			}
			attributes.put(IMarker.MESSAGE, getMarkerMessage(Messages.BreakpointProperties_conditional_bp));
			message = new ConditionalBreakpointMessage();
		}

		// Watch breakpoints ignore isGlobal and always get sub_type 0.
		if (mrkrType.equals("com.ca.intertest.breakpoint.watch")) { //$NON-NLS-1$
			attributes.put("sub_type", 0); //$NON-NLS-1$
			attributes.put(IMarker.MESSAGE, getMarkerMessage(Messages.BreakpointProperties_variable_bp));
			message = new VariableBreakpointMessage();
		}

		// All of the breakpoints have these attributes
		if (bpPage.getStopAfter()) {
			attributes.put("stop_after", new Boolean(true)); //$NON-NLS-1$
		} else {
			attributes.put("stop_after", new Boolean(false)); //$NON-NLS-1$
		}
		attributes.put("skip_count", bpPage.getSkipCount()); //$NON-NLS-1$

		// Add CICS only attributes
		if (isCICS){attributes.put("drop_monitoring", bpPage.getDropMonitoring());} //$NON-NLS-1$

		// An unknown marker type leaves message null, so the wizard stays open even though the map
		// has already been changed.
		if (message == null) {
			return false;
		}
		BreakpointMessageFactory.setAttributes(message, attributes);

		// Build the marker
		try {
			final IResource res = resource;
			final BreakpointMessage bpMessage = message;
			// Building the new marker and disabling the old one run as one workspace operation;
			// AVOID_UPDATE lets the workspace defer resource change notifications until the
			// operation ends.
			IWorkspaceRunnable r = new IWorkspaceRunnable() {
				@Override
				public void run(IProgressMonitor monitor) throws CoreException {
					try {
						IMarker newMarker = BreakpointMessageFactory.buildMarker(BreakpointWizard.this.attributes,
								bpMessage, BreakpointWizard.this.debugfile);
						// Disable the marker being edited once its replacement exists
						if (marker != null && newMarker != null) {
							removeMarker();
						}
					} catch (ITException e) {
						Logger.loggit(e);
					}
				}
			};
			res.getWorkspace().run(r, null, IWorkspace.AVOID_UPDATE, null);
		} catch (Exception e) {
			Logger.loggit(e);
		}

		return true;
	}

	// Public methods
	public ListerEditor getLister() {
		return lister;
	}

	public IMarker getMarker() {
		return marker;
	}

	public boolean isCICS() {
		return isCICS;
	}

	public boolean isCOBOL() {
		return isCOBOL;
	}

	public boolean isGlobal() {
		return isGlobal;
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	/**
	 * Keeps a map that a constructor supplied; otherwise starts from a fresh set of base
	 * attributes.
	 */
	protected void setAttributes() {
		if (this.attributes != null) {
			return;
		}

		this.attributes = BreakpointMarkerAttributes.getBaseAttributes();
	
	}

	public Map<String, Object> getAttributes() {
		return this.attributes;
	}

	public HashMap<String, ArrayList<TreeObject>> getDataNames() {
		return this.dataNames;
	}

	// Private methods
	private void removeMarker() {
		// The edited marker is disabled rather than deleted, so getMarkers(String) no longer
		// returns it.
		try {
			this.marker.setAttribute("BREAKPOINT_ENABLED", false); //$NON-NLS-1$
		} catch (CoreException e) {
			Logger.loggit(e);
		}
	}

	/**
	 * Example: type "Conditional", resource PROG1, stmtNumber 120 and source "MOVE A TO B" give
	 * "Conditional: PROG1 [Statement: 120] - MOVE A TO B". The statement part is left out when
	 * stmtNumber is absent, and a missing source shows as null. The result is also stored under
	 * IMarker.MESSAGE.
	 */
	private String getMarkerMessage(String type) {
		StringBuilder msg = new StringBuilder(type + ": "); //$NON-NLS-1$ //$NON-NLS-2$
		msg.append(lister.getResource().getName());
		Object stmnt = attributes.get("stmtNumber"); //$NON-NLS-1$
		if (stmnt != null) {
			msg.append(
					" [Statement: " + attributes.get("stmtNumber").toString() + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		msg.append(" - " + attributes.get("source")); //$NON-NLS-1$ //$NON-NLS-2$

		attributes.put(IMarker.MESSAGE, msg.toString());
		return msg.toString();
	}

	public IMarker[] getMarkers() {
		// Returns null, not an empty array, when the resource had no breakpoint markers.
		if (markers.length > 0) {
			return markers;
		} else {
			return null;
		}
	}

	/**
	 * Returns only the markers of exactly the given type whose BREAKPOINT_ENABLED attribute is
	 * true, or null if there are none.
	 */
	public IMarker[] getMarkers(String markerType) {
		if (markers.length <= 0) {
			return null;
		} else {
			IMarker[] bpMarkers = new IMarker[1];
			Boolean enabled = null;
			List<IMarker> markerList = new ArrayList<IMarker>(5);
			String typeOfMarker = null;
			for (int i = 0; i < markers.length; i++) {
				try {
					typeOfMarker = markers[i].getType();
					if (markerType.equals(typeOfMarker)){
						enabled = (Boolean) markers[i].getAttribute("BREAKPOINT_ENABLED"); //$NON-NLS-1$
						if (enabled) {
							markerList.add(markers[i]);
						}
					}
				} catch (CoreException e) {
					Logger.loggit(e);
				}
			}
			if (markerList.size() > 0) {
				// The array of length one is filled directly when exactly one marker matches; for
				// three matches, toArray allocates a new array of length 3.
				return markerList.toArray(bpMarkers);
			} else {
				return null;
			}
		}
	}

	public boolean canPreLoad() {
		return preLoad;
	}

}
