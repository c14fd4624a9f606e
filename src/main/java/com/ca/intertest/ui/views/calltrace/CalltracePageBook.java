package com.ca.intertest.ui.views.calltrace;

import com.ca.intertest.ui.views.ProjectPageBookView;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.MessagePage;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.part.PageBook;

/**
 * The call trace view: one CalltracePage per project of the active listing.
 */
public class CalltracePageBook extends ProjectPageBookView {
	static final String cacopyright = "Copyright \ufffd 2017 Example Corp";

	/*
	 * column identifiers
	 */
	public static final int CALL_PROGRAM = 0;
	public static final int CALL_STATEMENT = 1;

	/**
	 * Labels, styles and widths are parallel arrays indexed by column id.
	 */
	final static String[] labels = { "Program", "Statement" }; //$NON-NLS-1$ //$NON-NLS-2$

	final static int[] styles = { SWT.LEFT, SWT.RIGHT };

	/**
	 * Default widths in characters, one entry per column in id order.
	 */
	final static int[] Column_width = { 12, 10 };

	@Override
	protected Page doCreateProjectPage(IWorkbenchPart part, IProject project) {
		// Runs before any page control is made.
		checkWidth();
		CalltracePage page = part.getAdapter(CalltracePage.class);
		// A part that does not adapt gets no page.
		if (page != null) {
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
		page.setMessage("No call trace is available: open a listing of a debug session."); //$NON-NLS-1$
		initPage(page);
		page.createControl(book);
		return page;
	}

	@Override
	protected void refreshPage(Page page) {
		CalltracePage tracepage = (CalltracePage) page;
		// the control of a page kept after its editor closed is disposed, and its site with it
		if (tracepage.getViewer().getControl().isDisposed()) {
			// initPage gives the page a fresh site before createControl registers its menu and
			// selection provider on it.
			initPage(tracepage);
			tracepage.createControl(getPageBook());
		} else
			tracepage.getViewer().refresh();
	}

	@Override
	protected int[] getColumn_Width() {
		return Column_width;
	}
}
