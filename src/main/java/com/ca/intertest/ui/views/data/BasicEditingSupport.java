/*
 * Edits one column of a tree's variables in place while the session is stopped at a breakpoint.
 * canEdit admits only a Variable that has backing data, and then lets the variable decide for the
 * value or hex column. getValue fills the cell editor and setValue compares the entered text with
 * it. A changed value goes to the host through the variable's update methods. If that fails, an
 * error dialog is shown. If it succeeds, a ViewData content provider reloads the current break and
 * the viewer is refreshed.
 */
package com.ca.intertest.ui.views.data;

import com.ca.intertest.common.Variable;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.tools.HexUtil;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * In-place editing of a variable's value (column DATA_VALUE) or hex value (column DATA_HEX) at a
 * break. The new value is sent to the host as a memory update, then the data is read again.
 */
public class BasicEditingSupport extends EditingSupport {
	static final String cacopyright = "Copyright \ufffd 2017 Example Corp";

	protected final debugSession session;
	protected final debugFile debugfile;
	/**
	 * Compared with DATA_VALUE and DATA_HEX; canEdit refuses any other column.
	 */
	protected final int columnIndex;

	public BasicEditingSupport(ColumnViewer viewer, debugSession session, debugFile debugfile, int columnIndex) {
		super(viewer);
		this.session = session;
		this.debugfile = debugfile;
		this.columnIndex = columnIndex;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		// Each edit gets a new text editor parented on the viewer's control.
		return new TextCellEditor((Composite) getViewer().getControl());
	}

	@Override
	protected boolean canEdit(Object element) {
		if (!(element instanceof Variable) || !session.isAtBreakpoint())
			return false;
		Variable variable = (Variable) element;
		// No backing data means nothing was read at this break, as after ViewData.clear or a
		// failed load, so there is nothing to edit.
		if (variable.backingdata == null)
			return false;
		switch (columnIndex) {
		case AbstractDataViewPageBook.DATA_VALUE:
			return variable.canEditDisplay();
		case AbstractDataViewPageBook.DATA_HEX:
			return variable.canEditHex();
		default:
			return false;
		}
	}

	@Override
	protected Object getValue(Object element) {
		Variable variable = (Variable) element;
		if (columnIndex == AbstractDataViewPageBook.DATA_HEX)
			return variable.getHexValue();
		// When the edit value cannot be produced, the editor opens empty.
		try {
			return variable.getEditValue();
		} catch (Exception e) {
			return ""; //$NON-NLS-1$
		}
	}

	@Override
	protected void setValue(Object element, Object value) {
		Variable variable = (Variable) element;
		String text = (String) value;
		// Text equal to the starting value sends nothing to the host; with an empty starting
		// value, committing an empty cell is a no-op.
		if (text.equals(getValue(element)))
			return;
		try {
			if (columnIndex == AbstractDataViewPageBook.DATA_HEX)
				variable.updateHexValue(session, text);
			else
				variable.updateValue(session, text);
		} catch (Exception e) {
			MessageDialog.openError(getViewer().getControl().getShell(), variable.getName(), HexUtil.getErrorText(e));
			// After a failure the old values stay shown and nothing is reloaded.
			return;
		}
		// the host now holds the new value
		IContentProvider provider = getViewer().getContentProvider();
		if (provider instanceof ViewData)
			((ViewData) provider).load(session.getTalker().getBreakmessage(), null);
		getViewer().refresh();
	}
}
