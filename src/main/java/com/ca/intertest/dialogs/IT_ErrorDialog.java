package com.ca.intertest.dialogs;

import com.ca.intertest.common.Logger;
import com.ca.intertest.tools.HexUtil;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows an error with the text of the exception as its reason.
 */
public class IT_ErrorDialog {

	/**
	 * Only static methods; no instances.
	 */
	private IT_ErrorDialog() {
	}

	/**
	 * Opens the dialog on the calling (UI) thread with severity error.
	 */
	public static int openError(Shell parent, String title, String message, Throwable e) {
		return open(parent, title, message, IStatus.ERROR, e);
	}

	/**
	 * Opens the dialog over the active shell on the UI thread, from any thread, and waits for it.
	 *
	 * @param level the host level of the error, mapped as {@link Logger#getSeverity(int)} does
	 */
	public static int openError(final int level, final String title, final String message, final Throwable e) {
		final Display display = Display.getDefault();
		// The one-element array carries the result out of the Runnable. syncExec blocks until run
		// has finished, so result[0] is set when it is read.
		final int[] result = new int[1];
		display.syncExec(new Runnable() {
			public void run() {
				result[0] = open(display.getActiveShell(), title, message, Logger.getSeverity(level), e);
			}
		});
		return result[0];
	}

	private static int open(Shell parent, String title, String message, int severity, Throwable e) {
		// The exception's text becomes the status message, under the plug-in id com.ca.intertest.
		return ErrorDialog.openError(parent, title, message,
				new Status(severity, "com.ca.intertest", HexUtil.getErrorText(e), e)); //$NON-NLS-1$
	}
}
