package com.ca.intertest.ui.views.backtrace;

import com.ca.intertest.common.Messages;
import com.ca.intertest.ui.lister.ListerEditor;
import com.ca.intertest.ui.views.ProjectPageBookView;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.MessagePage;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.part.PageBookView;

/**
 * This is the PageBookView class for backtrace.
 * 
 * 
 */
public class BacktracePageBook extends ProjectPageBookView {

final static String cacopyright = "Copyright \ufffd 2017 Sample Vendor"; 

/*
 * column identifiers
 */
public static final int TRACE_PROGRAM = 0;
public static final int TRACE_STATEMENT = 1;
/**
 * These values are column ids stored in each column's data and index the width array and the order
 * entries.
 */
public static final int TRACE_TEXT 		= 2;

/*
 * properties identifiers 
 */
private static final String COL_ORDER = "column_order";
private static final String COL_WIDTH = "column_width";
private static final String COL_COUNT = "column_count";

public BacktracePageBook() {
	// Default order shows the columns as declared; init may replace it from the saved memento.
	order = new int[] {TRACE_PROGRAM, TRACE_STATEMENT, TRACE_TEXT};
}

final static String[] labels = { 
		Messages.BacktracePageBook_3, 
		Messages.BacktracePageBook_4,
		Messages.BacktracePageBook_5 
};

final static int[] styles = { 
		SWT.RIGHT, 
		SWT.LEFT, 
		SWT.LEFT 
};

/**
 * Default widths, one entry per column in id order.
 */
final static int[] Column_width = { 12, 6, 40 };

private int[] order;

private static final String CONTEXT_HELP_ID = "com.ca.intertest.statementtraceview";

@Override
protected Page doCreateProjectPage(IWorkbenchPart part, IProject project) {
	// Widths are checked before the page is built, since the page's createControl and reSize index
	// the width array by column id.
	checkWidth();
	BacktracePage page = part.getAdapter(BacktracePage.class);
	if (page != null) {
		// initPage must precede createControl because the page calls getSite while building its
		// context menu and selection provider.
		initPage(page);
		page.setPagebook(this);
		page.createControl(getPageBook());
		return page;
	}
	return null;
}

@Override
protected IPage createDefaultPage(PageBook book) {
	MessagePage page = new MessagePage();
	page.setMessage(Messages.BacktracePageBook_no_info);
	initPage(page);
	page.createControl(book);
	return page;
}

@Override
public void createPartControl(Composite parent) {
	super.createPartControl(parent);
	PlatformUI.getWorkbench().getHelpSystem().setHelp(getPageBook(), CONTEXT_HELP_ID);
}

/**
 * called by superclass -- the reSize of the page columns does not
 * happen if there is no page entered, nor does it happen 
 * if the page is entered but the view is invisible.
 * We must reSize every time.
 */
@Override
protected void showPageRec(PageBookView.PageRec pageRec) {
	// The page's reSize applies the shared order and widths, so every page shown uses the latest
	// layout even if it was created while hidden.
	super.showPageRec(pageRec);
	Object obj = pageRec.page;
	if (obj instanceof BacktracePage) {
		((BacktracePage)obj).reSize();
	}
}

@Override
protected IWorkbenchPart getBootstrapPart() {
	IWorkbenchPage page = getSite().getPage();
	if (page != null) {
		return page.getActiveEditor();
	}
	return null;
}

@Override
protected boolean isImportant(IWorkbenchPart part) {
	// Only lister editors get a backtrace page; other parts fall back to the default message page.
	if (part instanceof ListerEditor) {
		return true;
	}
	return false;
}

public int[] getOrder() {
	return order;
}

public void setOrder(int[] order) {
	this.order = order;
}

/**
 * Restores the column order and widths from the memento.
 * We must be certain that the saved states are for what we have:
 * a memento with a different column count is ignored.
 */

@Override
public void init(IViewSite site,IMemento memento) throws PartInitException {
	if (memento != null) {
		Integer count = memento.getInteger(COL_COUNT);
		// A memento without a count is treated as matching the current column count.
		if (count == null) count = labels.length;
		if (count.intValue()  == labels.length) { // memento may not be for us

			String colstring = memento.getString(COL_ORDER);
			if (colstring != null) {
				// Saved values are semicolon-separated ids or widths, as "0;1;2".
				String[] colorder = colstring.split(";");
				order = new int[colorder.length];

				for (int i = 0; i < colorder.length; i++) {
					order[i] = Integer.parseInt(colorder[i]);
				}
			}

			colstring = memento.getString(COL_WIDTH);
			if (colstring != null) {
				String[] colwidth = colstring.split(";");
				width = new int[colwidth.length];

				for (int i = 0; i < colwidth.length; i++) {
					width[i] = Integer.parseInt(colwidth[i]);
				}
			}
		}
	}
	super.init(site, memento);
}

@Override
public void saveState(IMemento memento)
{
	// The stored count is the order length, which init compares with the label count on restore.
	memento.putInteger(COL_COUNT, order.length);
	StringBuilder colstring = new StringBuilder();
	for (int item : order) 
		colstring.append(String.format("%d;", item));
	// The trailing semicolon is cut off; order is never empty here, so length-1 is at least 0.
	colstring.setLength(colstring.length()-1);
	memento.putString(COL_ORDER, colstring.toString());
	colstring = new StringBuilder();
	if (width != null) {
		for (int col : width) {
			colstring.append(String.format("%d;", col));
		}
		colstring.setLength(colstring.length()-1);
		memento.putString(COL_WIDTH, colstring.toString());
	}
	super.saveState(memento);
}

@Override
public void setContentDescription(String description) {
	super.setContentDescription(description);
}

@Override
protected int[] getColumn_Width() {
	return Column_width;
}

@Override
protected void refreshPage(Page page) {
	if (page != null) {
		TableViewer viewer = ((BacktracePage) page).getViewer();
		if (viewer != null) {
			// A page without a content provider lost its control when its last editor closed, and
			// its site with it, so it gets a new site and control and the new viewer is used.
			if (viewer.getContentProvider() == null) {
				initPage(page);
				page.createControl(getPageBook());
				viewer = ((BacktracePage) page).getViewer();
			}
			// Passing the page itself as input matches the BacktracePage case in getElements,
			// which rebuilds the trace rows.
			viewer.setInput(page);
		}
	}
}

}
