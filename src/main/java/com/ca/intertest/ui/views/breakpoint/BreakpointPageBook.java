package com.ca.intertest.ui.views.breakpoint;

import com.ca.intertest.ui.lister.ListerEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.MessagePage;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.part.PageBookView;

/**
 * The breakpoint view: one BreakpointPage per listing editor, listing that file's breakpoints.
 */
public class BreakpointPageBook extends PageBookView {
	static final String cacopyright = "Copyright \ufffd 2017 Example Corp";

	/*
	 * column identifiers
	 */
	public static final int BP_STATEMENT = 0;
	public static final int BP_TYPE = 1;
	public static final int BP_ENABLED = 2;
	public static final int BP_MESSAGE = 3;

	final static String[] labels = { "Statement", "Type", "State", "Description" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/**
	 * One style per column, parallel to labels.
	 */
	final static int[] styles = { SWT.RIGHT, SWT.LEFT, SWT.LEFT, SWT.LEFT };

	/**
	 * Default widths in characters, one entry per column in id order.
	 */
	final static int[] Column_width = { 10, 14, 10, 50 };

	/**
	 * Pixel widths of the columns, worked out on first use.
	 */
	private int[] width = null;

	@Override
	protected PageRec doCreatePage(IWorkbenchPart part) {
		// A part that does not adapt gets no page, so the default message page stays.
		BreakpointPage page = part.getAdapter(BreakpointPage.class);
		if (page == null)
			return null;
		// initPage gives the page its site before createControl registers the menu and selection
		// provider on it. setPagebook comes first because createControl reads the widths and the
		// view site from the page book.
		initPage(page);
		page.setPagebook(this);
		page.createControl(getPageBook());
		return new PageRec(part, page);
	}

	@Override
	protected void doDestroyPage(IWorkbenchPart part, PageRec pageRecord) {
		// Disposing the page removes its workspace listener.
		pageRecord.page.dispose();
		pageRecord.dispose();
	}

	@Override
	protected IPage createDefaultPage(PageBook book) {
		MessagePage page = new MessagePage();
		page.setMessage("No breakpoints are shown: open a listing of a debug session."); //$NON-NLS-1$
		initPage(page);
		page.createControl(book);
		return page;
	}

	@Override
	protected IWorkbenchPart getBootstrapPart() {
		IWorkbenchPage page = getSite().getPage();
		if (page != null)
			return page.getActiveEditor();
		return null;
	}

	@Override
	protected boolean isImportant(IWorkbenchPart part) {
		// Only listing editors switch the shown page.
		return part instanceof ListerEditor;
	}

	/**
	 * @return the column widths in pixels: the widths in characters times the width of "W"
	 */
	public int[] getWidth() {
		if (width == null) {
			// Measured once with the font of the page book's parent and then cached, so later font
			// changes leave the widths as they are. With a "W" of 8 pixels, the widths are 80,
			// 112, 80 and 400.
			Control control = getPageBook().getParent();
			GC gc = new GC(control);
			gc.setFont(control.getFont());
			int charwidth = gc.getCharWidth('W');
			// The GC holds a native resource, so it is released right after measuring.
			gc.dispose();
			width = new int[Column_width.length];
			for (int i = 0; i < Column_width.length; i++)
				width[i] = Column_width[i] * charwidth;
		}
		return width;
	}
}
