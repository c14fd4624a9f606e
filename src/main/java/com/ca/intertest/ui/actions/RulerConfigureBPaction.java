/*
 * Ruler action that opens the breakpoint manager dialog instead of toggling a breakpoint directly.
 * With no breakpoint on the clicked line, it first checks that the line holds a valid statement
 * and then opens the manager with new-marker attributes. With an existing breakpoint, it opens the
 * manager on that marker, and CICS sessions with several markers on the line let the user pick one
 * first.
 */
package com.ca.intertest.ui.actions;

import com.ca.intertest.common.Messages;
import com.ca.intertest.wizards.BreakpointManager;

import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.texteditor.ITextEditor;

public class RulerConfigureBPaction extends RulerBreakpointAction {

	static final String cacopyright= "Copyright \ufffd 2017 Example Vendor";

	public RulerConfigureBPaction(ITextEditor editor, IVerticalRulerInfo rulerInfo) {
		super(editor, rulerInfo);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	public void run() {
		// isValidStatement must run first, since it sets selectedLine and statement, and addMarker
		// reads both.
		if (resourceMarkers.isEmpty()) {
			if (isValidStatement())
				addMarker();
		}
		else
			changeMarker();
	}
	
	/* (non-Javadoc)
	 * @see com.ca.intertest.ui.actions.AbstractRulerMarkerAction#addMarker()
	 */
	protected void addMarker() {
		int firstLine = statement.getLine();
		// Stops when an enabled marker already sits on the statement's first line and that line
		// differs from the clicked line.
		if (bpMarkerExists(firstLine)) return;
 		
		Map<String, Object> attributes= setBaseAttributes(firstLine);
		if (!appendBaseAttributes(attributes)) return;
 		
		String bpType = getMarkerType();
		Integer subType = (Integer)attributes.get("sub_type");
  		// The watch type, or a sub_type of 1 or 4, makes the breakpoint global.
  		boolean isGlobal = isGlobal(bpType, subType);
		BreakpointManager manager = new BreakpointManager(getLister(), attributes, isGlobal);
		manager.run();
	}

	public void update() {
		super.update();
		// The configure label replaces the add or remove text set by the superclass, while its
		// enablement is kept.
		setText(Messages.RulerConfigureBPaction_configure);
	}
	
	/*
	 * For modification to an existing breakpoint.
	 */
	private void changeMarker() {
		IMarker marker = null;
		if (resourceMarkers.size() > 1 && getDebugSession().isCICS()) {
			List<IMarker> mrkrs = getMarkerSelections(true);
			// An empty list means the dialog was cancelled or nothing was selected. Only the first
			// selected marker is edited.
			if (mrkrs.isEmpty()) return;
			marker = mrkrs.get(0);
		}
		else
			marker = resourceMarkers.get(0);

		// False marks an edit of an existing marker rather than a new one.
		BreakpointManager manager = new BreakpointManager(getLister(), marker, false);
		manager.run();
	}

}
