package com.ca.intertest.ui.views.data;

/**
 * The data view: the data items kept at the breaks, for the project of the active listing.
 */
public class KeepViewPageBook extends AbstractDataViewPageBook {
	static final String cacopyright = "Copyright \ufffd 2017 Example Corp";

	@Override
	protected Class<? extends AbstractDataViewPage> getPageClass() {
		// The listing editor is asked for a KeepViewPage as the adapter for this view.
		return KeepViewPage.class;
	}

	@Override
	protected String getDefaultMessage() {
		return "No data is available: open a listing of a debug session."; //$NON-NLS-1$
	}
}
