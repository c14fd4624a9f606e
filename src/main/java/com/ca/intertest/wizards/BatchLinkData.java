/*
 * Supplies batch link rows to a JFace structured viewer. The row list is stored through setRowlist
 * or taken from a BatchLinkData passed as the viewer input, and getElements copies it into a fresh
 * array on each call. The dispose, input-change and property-change callbacks do nothing.
 */
package com.ca.intertest.wizards;

import java.util.ArrayList;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class BatchLinkData implements IStructuredContentProvider, IPropertyChangeListener {

	static final String cacopyright = "Copyright \ufffd 2017 CA";

	// ArrayList of TableRow entries
	private BatchLinkRow[] rows; // these are the rows of data in the table
	private ArrayList<BatchLinkRow> rowlist = null;

	/**
	 * A BatchLinkData input replaces this provider's own row list, so later calls with any other
	 * input keep using that list. A null or empty list gives an empty array; three rows give a new
	 * three-element array in list order.
	 */
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof BatchLinkData) {
			BatchLinkData rowData = (BatchLinkData) inputElement;
			rowlist = rowData.rowlist;
		}
		if (rowlist == null) {
			return new BatchLinkRow[0];
		}
		int rowCnt = rowlist.size();
		if (rowCnt < 1 ) {
			return new BatchLinkRow[0];
		}
		rows = new BatchLinkRow[rowCnt];
		int idx = 0;
		for (BatchLinkRow rw : rowlist) {
			rows[idx] = rw;
			idx++;
		}

		if (rows == null) {
			return new BatchLinkRow[0];
		}
		return rows;

	}

	@Override
	public void dispose() {

	}

	public ArrayList<BatchLinkRow> getRowlist() {
		return rowlist;
	}

	public void setRowlist(ArrayList<BatchLinkRow> rl) {
		rowlist = rl;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {

	}

}
