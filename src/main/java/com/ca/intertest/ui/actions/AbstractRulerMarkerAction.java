package com.ca.intertest.ui.actions;

import com.ca.intertest.attributes.Attribute;
import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Outline;
import com.ca.intertest.common.TreeObject;
import com.ca.intertest.debug.BreakpointMarkerAttributes;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.tools.Statement;
import com.ca.intertest.ui.lister.ListerEditor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * 
 * Abstract base class for all actions that process markers
 * 
 */

public abstract class AbstractRulerMarkerAction extends
		org.eclipse.jface.action.Action implements IUpdate {
	static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";

	private ListerEditor lister = null;

	/**
	 * holds the type of marker
	 */
	protected String markerType;

	/**
	 * The list of markers found for the current line
	 */
	protected List<IMarker> resourceMarkers;

	/**
	 * Label used when the marked source line is blank
	 */
	private final String BLANK_LINE = com.ca.intertest.common.Messages.AbstractRulerMarkerAction_blank;

	/**
	 * The ruler currently clicked in, used by Marker actions to extract the
	 * current line number
	 */
	private IVerticalRuler vRuler = null;

	/**
	 * The complete list of markers for the resource
	 */
	protected IMarker[] markers = null;

	private debugSession session;
	/**
	 * cached value of the debugFile for this editor
	 */
	private debugFile debugfile;

	/**
	 * Only a ListerEditor sets lister, session, debugfile and vRuler. For any other editor they
	 * stay null and getBreakpointMarkers() returns an empty list.
	 */
	public AbstractRulerMarkerAction(ITextEditor editor,
			IVerticalRulerInfo rulerInfo) {
		super();

		if (editor instanceof ListerEditor) {
			lister = (ListerEditor) editor;
			IResource res = lister.getResource();
			session = Debug.getInstance().getSession(res);
			// debugfile stays null when the resource has no debug session.
			if (session != null)
				debugfile = session.getFile(res);

			if (rulerInfo instanceof IVerticalRuler)
				vRuler = (IVerticalRuler) rulerInfo;
		}

	}

	/**
	 * @return the lister
	 */
	protected ListerEditor getLister() {
		return lister;
	}

	/**
	 * 
	 * @return the vRuler
	 */
	protected IVerticalRuler getVerticalRuler() {
		return vRuler;
	}

	public abstract String getMarkerType();

	/*
	 * Get the list of active breakpoint markers that are on the previously
	 * selected vertical ruler line
	 */
	public List<IMarker> getBreakpointMarkers() {
		List<IMarker> currentList = new ArrayList<IMarker>();
		if (lister == null)
			return currentList;

		IResource resource = lister.getResource();
		if (resource != null && resource.exists()) {
			try {
				// Includes breakpoint subtypes but only the resource itself, not its children. The
				// result is also kept in the markers field.
				markers = resource.findMarkers(
						"com.ca.intertest.breakpoint", true,
						IResource.DEPTH_ZERO);

				for (IMarker marker : markers) {
					String markertype = marker.getType();
					if ("com.ca.intertest.breakpoint.rbp".equals(markertype))
						continue;

					// make sure this is an active breakpoint
					boolean status = marker.getAttribute(
							"BREAKPOINT_ENABLED", false);
					if (status) {
						// A marker without a sub_type counts as 1, so it is skipped below.
						short subType = (short) marker.getAttribute(
								"sub_type", 1);
						// skip these sub types and watch breakpoints
						if (subType != -1
								&& subType != 1
								&& subType != 4
								&& !marker
										.getType()
										.equals(
												"com.ca.intertest.breakpoint.watch")) {
							int line = getMarkerLineNumber(marker);
							// The ruler line is 0-based and the marker line is 1-based. For
							// example, ruler line 9 matches marker line 10.
							if (line == getSelectionLineNumber() + 1)
								currentList.add(marker);
						}
					}
				}
			} catch (CoreException e) {
				Logger.loggit(e);
			}
		}
		return currentList;
	}

	/**
	 * Returns 0 when the marker has no statement number, the listing has no debug file in a
	 * session, or the statement has no cross-reference entry.
	 */
	public int getMarkerLineNumber(IMarker marker) {
		int line = 0;
		try {
			Integer iline = null;
			Integer statement = (Integer) marker
					.getAttribute("stmtNumber");
			if (statement != null && debugfile != null)
			iline = debugfile.getOutline().getStatementXref().get(
					statement);

			if (iline != null)
				line = iline;

		} catch (CoreException e) {
			Logger.loggit(e);
		}
		return line;
	}

	public int getSelectionLineNumber() {
		int line = 0;
		if (vRuler != null)
			line = vRuler.getLineOfLastMouseButtonActivity();

		return line;
	}

	/**
	 * the current list
	 * 
	 * @return
	 */
	public List<IMarker> getResourceMarkers() {
		return resourceMarkers;
	}

	/**
	 * Adds a marker
	 */
	protected abstract void addMarker();

	/**
	 * Removes a marker
	 */
	protected abstract void removeMarker();

	/**
	 * Runs the action
	 */
	@Override
	public abstract void run();

	/**
	 * Returns the source at the offset, or the blank line label if it is empty
	 * 
	 */
	public String getMarkerLabel(final IDocument document, final int offset,
			final int length) {

		try {
			String stmt = document.get(offset, length);
			// Returns null on a bad document location. A segment that trims to empty returns the
			// blank-line label.
			String label = lister.getScansource().getSourceSegment(stmt).trim();
			if (label.length() == 0)
				return BLANK_LINE;

			return label;
		} catch (BadLocationException e) {
			return null;
		}
	}

	/**
	 * Sets the fields for any type of marker
	 * 
	 * @param attributes
	 *            of marker
	 * @throws CoreException
	 */
	protected void allocateMarker(final Map<String,Object> attributes)
			throws CoreException {

		markerType = getMarkerType();
		final IResource res = lister.getResource();
		// Creating the marker and setting its attributes run as one workspace operation. The
		// project is the scheduling rule, and resource change notification is deferred until it
		// completes.
		IWorkspaceRunnable r = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException {
				IMarker marker = res.createMarker(markerType);
				marker.setAttributes(attributes);
			}
		};

		// allocate new breakpoint using workspace runnable
		res.getWorkspace().run(r, res.getProject(), IWorkspace.AVOID_UPDATE,
				null);
	}

	/**
	 * Deletes the given markers
	 * 
	 * @param markers
	 *            to delete
	 */
	protected void deleteMarkers(List<?> markers) {
		// Each marker is deleted on its own. A failure is logged and the remaining markers are
		// still processed.
		for (int i = 0; i < markers.size(); i++) {
			IMarker marker = (IMarker) markers.get(i);
			try {
				marker.delete();
			} catch (CoreException e) {
				Logger.loggit(e);
			}
		}
	}

	/**
	 * Update the list of current breakpoints for the lister
	 */
	public void update() {
		// based on the selected line
		resourceMarkers = getBreakpointMarkers();
	}

	/**
	 * Used by all action update methods to contruct all attributess
	 * 
	 * @param line
	 *            number that marker is on
	 * @return the base attributes setup
	 */
	protected Map<String, Object> setBaseAttributes(int line) {
		// line is 1-based; for example, line 10 reads document line 9. A bad location leaves start
		// and end at -1. A line without a statement gives stmtNumber -1.
		int start = -1;
		int end = -1;
		int length = 0;
		int stmtNumber = 0;
		Map<String, Object> attributes = BreakpointMarkerAttributes.getBaseAttributes();
		IDocument doc = lister.getDocument();
		try {
			start = doc.getLineOffset(line - 1);
			length = doc.getLineLength(line - 1);
			end = start + length;
			Integer statement = lister.getOutline().getLineXref().get(
					line);
			stmtNumber = (statement == null) ? -1 : statement.intValue();
		} catch (BadLocationException e) {
			Logger.loggit(e);
		}

		attributes.put("lineNumber", new Integer(line));
		attributes.put("charStart", new Integer(start));
		attributes.put("charEnd", new Integer(end));
		attributes.put("stmtNumber", stmtNumber);
		// Sub type 2 is not one of the sub types that getBreakpointMarkers() skips, so the new
		// marker will be listed for its line.
		attributes.put("sub_type", new Integer(2));
		// store the source as an attribute
		attributes.put("source", getMarkerLabel(doc, start, length));

		return attributes;
	}

	/**
	 * @return the session
	 */
	public debugSession getDebugSession() {
		return session;
	}

	
	
	/**
	 * @return the debugfile for this marker
	 */
	public debugFile getDebugFile() {
		return debugfile;
	}

	/**
	 * Appends the common attributes to the attributes that have already been
	 * set
	 * 
	 * @param attributes
	 * @return true if debugging setup, false if the current debugging session
	 *         is not setup yet
	 */
	protected boolean appendBaseAttributes(Map<String, Object> attributes) {
		// Returns false and leaves attributes untouched until both the session and its debug file
		// are known.
		if (session == null)
			return false;
		if (debugfile == null)
			return false;

		attributes.put("CICS", session.isCICS());

		// Add the program name
		Integer line = null;
		Integer statement = (Integer) attributes.get("stmtNumber");
		if (statement != null)
			line = debugfile.getOutline().getStatementXref().get(
					statement);

		// Falls back to line 0 when there is no statement cross-reference, so the name reads, for
		// example, "PROG Line: 0".
		if (line == null)
			line = 0;

		String label = debugfile.getName();
		attributes.put("programid", label);
		label += " Line: " + line.toString()
				+ "";
		attributes.put("name", label);

		// the type of marker is provided by the sub class
		StringBuilder hoverText = setMarkerType(debugfile, line);

		// Add Statement number as part of the hover
		hoverText.append("[Statement: "
				+ attributes.get("stmtNumber").toString()
				+ "] - ");

		// Add source as part of the hover text
		hoverText.append(attributes.get("source"));

		attributes.put(IMarker.MESSAGE, hoverText.toString());

		// If it is a watchpoint then set up the variable attributes
		if (markerType.equals("com.ca.intertest.breakpoint.watch"))
			processVariable(attributes, debugfile);
		return true;
	}

	/**
	 * Must be implemented so that line is always set by super class
	 * 
	 * @param debugfile
	 *            this debugging file uses
	 * @param line
	 *            the line number
	 * @return the type of marker description
	 */
	protected abstract StringBuilder setMarkerType(debugFile debugfile, int line);

	public Statement getStmtTree() {
		if (lister == null)
			return Statement.nullStatement;
		
		Outline outline = lister.getOutline();
		return outline == null ? Statement.nullStatement : outline.getStmtTree();
	}

	protected void processVariable(Map<String, Object> attributes,
			debugFile debugfile) {
		// get the variable
		// check to see if a valid variable the current tokens setup based
		// on statement etc
		String stmt = (String) attributes.get("source");

		List<String> tokens = getLister().getScansource().getStringTokens(stmt);
		if (tokens.size() != 0) {

			for (String token : tokens) {
				// check this token to see if it is a variable
				String key = String.format("%06d:%s", attributes
						.get("stmtNumber"), token);
				TreeObject[] items = getLister().getOutline()
						.getQualifiedObjects(key);

				// if any are found then it is a variable so set the attributes
				if (items.length > 0) {
					// FILLER is ignored for language 32
					if ((debugfile.getLanguage() != 32)
							|| !("FILLER".equalsIgnoreCase(token))) {
						attributes
								.put("left_variable", items[0]
										.getAttribute("name"));
						Integer varLen = (Integer) Attribute.getValue(
								"length", items[0]);
						attributes.put("left_value_len", varLen);
						attributes.put("left_type",
								1);
					}
					// was found so just break
					break;
				}
			}
		}
		// markerType is recorded whether or not a variable was found.
		attributes.put("markerType", markerType);

	}

	/**
	 * Easy access to the session flag
	 * 
	 * @return whether a batch session or not
	 */
	public boolean isBatch() {
		return session.isBatch();
	}

	/**
	 * Easy access to the session flag
	 * 
	 * @return whether a CICS session or not
	 */
	public boolean isCICS() {
		return session.isCICS();
	}
}
