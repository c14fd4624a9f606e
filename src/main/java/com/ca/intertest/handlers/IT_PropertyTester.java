package com.ca.intertest.handlers;

import com.ca.intertest.common.IT_TreeItem;
import com.ca.intertest.common.TreeObject;
import com.ca.intertest.debug.IDebug;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.server.ServerElement;
import com.ca.intertest.ui.views.data.AbstractDataViewPage;
import com.ca.intertest.ui.views.data.AbstractDataViewPageBook;
import com.ca.intertest.ui.views.data.ViewData;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.IPage;

/**
 * Answers enablement queries from plugin expressions for three receiver kinds; any other receiver,
 * or an unmatched case, yields false.
 */
public class IT_PropertyTester extends PropertyTester {
	static final String cacopyright = "Copyright \ufffd 2017 Example Corp";//$NON-NLS-1$
	 /**
	   * Tests whether the receiver has a property of the given name and value
	   *
	   * @param receiver the object to test the property of
	   * @param property the name of the property to test
	   * @param args additional arguments to use when resolving the property
	   * @param expectedValue the expected value of the property
	   * @return whether the given object has the named property with the given expected value.  
	   */
	public boolean test(Object receiver, String property, Object[] args,
			Object expectedValue) {
		if (receiver instanceof IT_TreeItem) {
			if ("candelete".equals(property)) {
				Object obj = ((IT_TreeItem)receiver).getObj();
				if (obj instanceof IDebug) {
					IDebug debugItem = (IDebug)obj;
					debugSession session = debugItem.getSession();
					// A debug item with no session counts as idle and may be deleted; one whose
					// session is debugging is blocked.
					boolean disable = (session == null) ? false : session.isDebugging();
					// While debugging, a debugFile is still blocked only when isMonitor() is true,
					// so a non-monitored file stays deletable.
					if (disable && debugItem instanceof debugFile) {
						disable =((debugFile)debugItem).isMonitor();
					}
					return !disable;	
				} else return false;
			} else 	return ((IT_TreeItem)receiver).testAttribute(receiver, property, expectedValue.toString());
		} else if (receiver instanceof TreeObject) {
			TreeObject treeobject = (TreeObject) receiver;
			if ("candelete".equals(property)) {
				// Assumes an active workbench window exists; without one the chained call fails
				// before any check.
				IWorkbenchPart part = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPartService().getActivePart();
				if (part instanceof AbstractDataViewPageBook) {
					AbstractDataViewPageBook book = (AbstractDataViewPageBook)part;
					IPage page = book.getCurrentPage();
					if (page instanceof AbstractDataViewPage) {
						ViewData provider = (ViewData) ((AbstractDataViewPage)page).getTreeViewer().getContentProvider();
						if (provider != null) {
							// Identity comparison: only the object the content provider reports as
							// its own root is deletable, never a child or an equal copy.
							if (treeobject == provider.getRootObject(treeobject))
								return true;
							else return false;
						}
					}
				}
			}
		} else if (receiver instanceof ServerElement) {
			// Servers are always deletable and answer false for any other property.
			if ("candelete".equals(property)) {
				return true;
			}  else return false;
		}
		return false;
	}
}
