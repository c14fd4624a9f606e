package com.ca.intertest.ui.views.data;

import com.ca.intertest.debug.debugSession;
import com.ca.intertest.ui.lister.ListerEditor;

/**
 * The page of the data view: the data items kept at the breaks of the project's session.
 */
public class KeepViewPage extends AbstractDataViewPage {
	static final String cacopyright = "Copyright \ufffd 2017 Example Corp";

	public KeepViewPage(ListerEditor editor) {
		super(editor);
	}

	@Override
	protected ViewData createViewData(debugSession session) {
		// Each page gets its own KeepData, so the kept items stay with that page's session.
		return new KeepData(session);
	}
}
