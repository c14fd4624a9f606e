package com.ca.testingtools.ui.dialogs;

import com.ca.intertest.tools.HexUtil;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows an error with the text of the exception as its reason (on the UI thread).
 */
public class TT_ErrorDialog {

	private TT_ErrorDialog() {
	}

	public static int openError(Shell parent, String title, String message, Throwable e) {
		// The exception text becomes the status message and the exception is attached for the
		// details; the plugin id names the source.
		return ErrorDialog.openError(parent, title, message,
				new Status(IStatus.ERROR, "com.ca.intertest", HexUtil.getErrorText(e), e));
	}
}
