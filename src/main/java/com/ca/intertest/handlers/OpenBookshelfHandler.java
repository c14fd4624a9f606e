/*
 * Handles a workbench command by opening a fixed documentation page in an external web browser
 * from the workbench browser support. A malformed address or a browser that cannot start is only
 * logged, and execute returns null in every case.
 */
package com.ca.intertest.handlers;

import com.ca.intertest.common.Logger;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

public class OpenBookshelfHandler extends AbstractHandler {

	static final String cacopyright = "Copyright \u00a9 2017 Example Corp";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		String bookshelfID = event.getParameter("bookshelf"); 
		if (bookshelfID == null) bookshelfID = "bookshelf.CICS";
		try {
			// AS_EXTERNAL asks for a system browser rather than an editor tab, and the id, name
			// and tooltip identify that browser to the workbench.
			IWebBrowser browser = PlatformUI.getWorkbench().getBrowserSupport().createBrowser(IWorkbenchBrowserSupport.AS_EXTERNAL, "com.ca.intertest.bookself", "Bookshelf", "Bookshelf");
			browser.openURL(new URL("https://docs.vendor.example/techdocs/product/11-0.html"));
		} catch (MalformedURLException e) {
			Logger.loggit(e);
		}  catch (PartInitException e) {
			Logger.loggit(e);
		}
		return null;
	}


}
