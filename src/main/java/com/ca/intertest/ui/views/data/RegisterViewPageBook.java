package com.ca.intertest.ui.views.data;

/**
 * The register view: the registers at the break, for the project of the active listing.
 */
public class RegisterViewPageBook extends AbstractDataViewPageBook {
	static final String cacopyright = "Copyright \ufffd 2017 Example Corp";

	@Override
	protected Class<? extends AbstractDataViewPage> getPageClass() {
		// The listing editor is asked for a RegisterViewPage as the adapter for this view.
		return RegisterViewPage.class;
	}

	@Override
	protected String getDefaultMessage() {
		return "No registers are available: open a listing of a debug session."; //$NON-NLS-1$
	}
}
