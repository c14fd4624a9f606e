/*
 * Column editing support for address offsets: passes the viewer, session, debug file and column
 * index to BasicEditingSupport and adds no behavior of its own.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.ui.views.data.BasicEditingSupport;

import org.eclipse.jface.viewers.ColumnViewer;

public class AddressOffsetEditingSupport extends BasicEditingSupport {

	static final String cacopyright = "Copyright \ufffd 2017 Example Corp"; //$NON-NLS-1$

	public AddressOffsetEditingSupport(ColumnViewer viewer, debugSession session, debugFile debugfile, int columnIndex) {
		super(viewer, session, debugfile, columnIndex);
	}
}
