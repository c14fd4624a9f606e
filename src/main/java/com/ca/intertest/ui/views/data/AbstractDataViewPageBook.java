package com.ca.intertest.ui.views.data;

import com.ca.intertest.ui.views.ProjectPageBookView;

import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.MessagePage;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.part.PageBook;

/**
 * The base of the data views: one data page per project, taken from the active listing editor.
 */
public abstract class AbstractDataViewPageBook extends ProjectPageBookView {
	static final String cacopyright = "Copyright \ufffd 2017 Example Corp";

	/*
	 * column identifiers
	 */
	public static final int DATA_NAME = 0;
	public static final int DATA_VALUE = 1;
	public static final int DATA_HEX = 2;
	public static final int DATA_ADDRESS = 3;

	/**
	 * One label per column id, indexed by DATA_NAME to DATA_ADDRESS; keep it in the same order as
	 * Column_width.
	 */
	final static String[] labels = { "Name", "Value", "Hex", "Address" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/**
	 * Default widths in characters, one entry per column in id order.
	 */
	final static int[] Column_width = { 30, 24, 24, 16 };

	/**
	 * @return the page class the listing editor is asked for
	 */
	protected abstract Class<? extends AbstractDataViewPage> getPageClass();

	/**
	 * @return the text of the page shown when no listing is active
	 */
	protected abstract String getDefaultMessage();

	@Override
	protected Page doCreateProjectPage(IWorkbenchPart part, IProject project) {
		checkWidth();
		// The listing editor supplies the page as an adapter; a part that gives none yields no
		// project page (null).
		AbstractDataViewPage page = part.getAdapter(getPageClass());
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
		page.setMessage(getDefaultMessage());
		initPage(page);
		page.createControl(book);
		return page;
	}

	@Override
	protected void refreshPage(Page page) {
		// Only data pages are refreshed here; any other page type would fail this cast.
		AbstractDataViewPage datapage = (AbstractDataViewPage) page;
		// a page kept after its project's last editor closed lost its control and its site
		if (datapage.getTreeViewer().getControl().isDisposed()) {
			// initPage comes before createControl, as when the page is first made, so the new
			// control gets a site again.
			initPage(datapage);
			datapage.createControl(getPageBook());
		} else
			datapage.getTreeViewer().refresh();
	}

	@Override
	protected int[] getColumn_Width() {
		return Column_width;
	}
}
