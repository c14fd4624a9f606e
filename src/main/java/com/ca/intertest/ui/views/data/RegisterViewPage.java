package com.ca.intertest.ui.views.data;

import com.ca.intertest.debug.debugSession;
import com.ca.intertest.ui.lister.ListerEditor;

/**
 * The page of the register view: the registers at the break of the project's session.
 */
public class RegisterViewPage extends AbstractDataViewPage {
	static final String cacopyright = "Copyright \ufffd 2017 Example Corp";

	public RegisterViewPage(ListerEditor editor) {
		super(editor);
	}

	@Override
	protected ViewData createViewData(debugSession session) {
		// Each page gets its own RegisterData, rebuilt from the registers at every break of its
		// session.
		return new RegisterData(session);
	}
}
