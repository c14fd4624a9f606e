package com.ca.intertest.ui.actions;

import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.debug.BreakpointMarker;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.dialogs.RulerCICSBreakpointDialog;
import com.ca.intertest.tools.Statement;
import com.ca.intertest.tools.StatementType;
import com.ca.intertest.wizards.BreakpointManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Ruler action that toggles a breakpoint on the clicked line: adds one when the line has no
 * markers, otherwise removes those present.
 */
public class RulerBreakpointAction  extends AbstractRulerMarkerAction {

	static final String cacopyright= "Copyright \ufffd 2017 Example Vendor";
	
	protected int selectedLine = -1;
	protected Statement statement;

	private String addText= Messages.AbstractRulerMarkerAction_add + Messages.RulerBreakpointAction_bp;
	private String removeText= Messages.AbstractRulerMarkerAction_remove + Messages.RulerBreakpointAction_bp;

	public RulerBreakpointAction(ITextEditor editor, IVerticalRulerInfo rulerInfo) {
		super(editor, rulerInfo);
	}

	public void run() {
		if (resourceMarkers.isEmpty())
			addMarker();
		else
			removeMarker();
	}

	/**
	 * Adds a breakpoint marker for the selected statement. If a watch
	 * on the same variable already exists, the breakpoint manager is
	 * opened instead.
	 */
	protected void addMarker() {
		// Uses the statement's own first line, which can differ from the clicked line when a
		// statement spans several lines.
		int firstLine = statement.getLine();
		if (bpMarkerExists(firstLine)) return;

		Map<String, Object> attributes= setBaseAttributes(firstLine);
		if (!appendBaseAttributes(attributes)) return;
		
		try {
			/* Check if more than one watch of the same type */
			 String bpType = (String)attributes.get("markerType");
			 // Only a watch is checked for duplicates: a second watch on the same left variable
			 // opens the breakpoint manager for it instead of adding another marker.
			 if ("com.ca.intertest.breakpoint.watch".equals(bpType)) {
			    debugFile dFile = getDebugFile();
			    BreakpointMarker[] bpMarkers = dFile.getBreakpointmarkers(); 
			    for (int i = 0; i < bpMarkers.length; i++) {
			    	IMarker marker = bpMarkers[i].getMarker();
			    	String markerType = marker.getType();
			    	if ("com.ca.intertest.breakpoint.watch".equals(markerType)) {
			    		String varName = "";
			    		String attrName = "";
			    		// Check for watch variables
			    		varName = (String)marker.getAttribute("left_variable");
			    		attrName = (String)attributes.get("left_variable");
			    		if (varName!=null && varName.equals(attrName)) {
			                BreakpointManager manager = new BreakpointManager(getLister(), attributes, true);
			    			manager.run();
			    			return;
			    		}
			    	}
			    }
			 }
			 // Reached only when no matching watch was found, or the marker is not a watch.
			 allocateMarker(attributes);
		} catch (CoreException e) {
			Logger.loggit(e);
		}
	}

	/**
	 * @see org.eclipse.jface.action.Action#update()
	 */
	public void update() {
		super.update();
		setText(resourceMarkers.isEmpty() ? addText : removeText);
		// Enabled first, then disabled below when adding is not possible, so removing existing
		// markers stays available on any line.
		setEnabled(true);
		
		// Certain statements (noop, close paren, etc) are not valid breakpoint
		// locations, use the parser to check for our ability to add a
		// breakpoint here.
		if (resourceMarkers.isEmpty() && !isValidStatement())
			setEnabled(false);
	}

	/**
	 * Check for a Statement on this linenumber.
	 * 
	 * @return boolean - true means enable Action, false means disable Action
	 */
	protected boolean isValidStatement() {
		if (getLister() == null) return false;

		// The ruler gives a 0-based line while the statement tree is 1-based, so ruler line 0
		// looks up statement line 1.
		selectedLine = getSelectionLineNumber() + 1; 	// java start linenumbers at 0
		if (selectedLine < 0) return false;
		// Also stores the statement for addMarker, so this must run before addMarker uses it.
		statement = getStmtTree().hasLinenumber(selectedLine);
		if (statement == null || statement.getType() == StatementType.NOOP)
			return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.texteditor.rulers.AbstractRulerActionDelegate#getMarkerType()
	 */
	public String getMarkerType() {
		return markerType;
	}

	// Variables get watch points, other statements unconditional breakpoints.
	protected StringBuilder setMarkerType(debugFile debugfile, int line) {
		// Returns a label of the breakpoint kind followed by the file name, and sets markerType as
		// a side effect.
		StringBuilder sbString= new StringBuilder("");
		StatementType stmtType = null;
		Statement stmt = getLister().getOutline().getStmtTree().hasLinenumber(line);
		
		// With no statement on the line the label is just the file name and markerType keeps its
		// previous value.
		if (stmt == null) {
			sbString.append(debugfile.getName());
			return sbString;
		}

		stmtType = stmt.getType();
		if (stmtType.equals(StatementType.VARIABLE)) {
			sbString.append(Messages.RulerBreakpointAction_3);
			markerType = "com.ca.intertest.breakpoint.watch";
		} else {
			sbString.append(Messages.RulerBreakpointAction_4);
			markerType = "com.ca.intertest.breakpoint.unconditional";			
		}
		sbString.append(debugfile.getName());
		return sbString;
		
	}
	
	/* (non-Javadoc)
	 * @see com.ca.intertest.ui.actions.AbstractRulerMarkerAction#removeMarker()
	 */
	protected void removeMarker() {
		List<IMarker> markers = null;
		// Several breakpoints on one line in a CICS session: let the user choose
		if (getResourceMarkers().size() > 1 && getDebugSession().isCICS())
			markers = getMarkerSelections(false);
		else
			markers = resourceMarkers;
		
		for (int i=0; i<markers.size(); i++) {
			IMarker marker = markers.get(i);
	    	try {
	    		// A marker carrying the enabled attribute is only switched off; one without it is
	    		// deleted outright.
	    		Boolean status = (Boolean) marker.getAttribute("BREAKPOINT_ENABLED");
	    		// Its okay if the marker is already marked as not-enabled
				if (status != null)
					marker.setAttribute("BREAKPOINT_ENABLED", false);
				else
					marker.delete();
			} catch (CoreException e) {
				Logger.loggit(e);
			}
		}
	}

	/**
	 * Returns the first enabled marker on the given line, or null; markers with no enabled
	 * attribute or set to false are skipped.
	 */
	protected IMarker findFirstMarker(int line) {
		try {
			for (int i = 0; i < markers.length; i++) {
				Boolean status = (Boolean) markers[i]
						.getAttribute("BREAKPOINT_ENABLED");
				// return only enabled markers
				if (status != null)
					if (status.booleanValue() == true)
						if (getMarkerLineNumber(markers[i]) == line)
							return markers[i];
			}
		} catch (CoreException e) {
			Logger.loggit(e);
		}
		return null;
	}

	protected boolean bpMarkerExists(int line) {
		IMarker marker = null;
		// When the statement starts on the selected line itself, this check is skipped and false
		// is returned.
		if (selectedLine != line) {
			marker = findFirstMarker(line);
			if (marker != null)
				return true;
		}
		return false;
	}
	
	/**
	 * Watch breakpoints are always global; other types only for sub types 1 or 4, and a null sub
	 * type is not global.
	 */
	protected boolean isGlobal(String breakpointType, Integer subType) {
		if (breakpointType.equals("com.ca.intertest.breakpoint.watch"))
			return true;		
		if (subType == null) return false;
		if (subType.intValue() == 1 || subType.intValue() == 4) return true;
		return false;
	}

	/*
	 * The getMarkerSelections method is used when multiple breakpoints 
	 * have been set for the same location. It shows a dialog listing them
	 * and returns the markers the user selected, or an empty list if the
	 * dialog was not confirmed.
	 */
	protected List<IMarker> getMarkerSelections(boolean change) {
		List<IMarker> markerList = resourceMarkers;
		List<IMarker> selectedMarkerList = new ArrayList<IMarker>(markerList.size());
		
		// create dialog list for multiple breakpoints
		int listSize = markerList.size();
		IMarker[] markerArray = new IMarker[listSize];
		markerList.toArray(markerArray);
		RulerCICSBreakpointDialog dialogList =
			new RulerCICSBreakpointDialog(getVerticalRuler().getControl().getShell(), change);
		dialogList.init(markerArray);
		int rc = dialogList.open();
		// Any return code other than 0 is taken as the dialog not being confirmed, giving an empty
		// list.
		if (rc != Window.OK) {
			return selectedMarkerList; // nothing to do
		}
		int[] indices = dialogList.getSelectionIndices();
        for ( int i = 0; i < indices.length; i++) {
        	// Indices refer to the same array passed to the dialog, so the order of markerArray
        	// must match what init received.
        	int ix = indices[i];
            selectedMarkerList.add(markerArray[ix]);
        }
		return selectedMarkerList; 
	}

}
