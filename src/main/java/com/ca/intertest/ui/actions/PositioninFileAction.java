/*
 * Moves a lister editor to the statement behind the selected row of a page-book view, either from
 * the menu action or on a double click. selectionChanged takes a statement number (and, for trace
 * records, a program name) from the single selected item and enables the action only for a number
 * above zero. run then picks the editor from the current page, opening the program's file for
 * backtrace and call-trace pages, and positions it. init must receive a PageBookView, or run does
 * nothing.
 */
package com.ca.intertest.ui.actions;

import com.ca.intertest.attributes.Attribute;
import com.ca.intertest.common.IT_TreeItem;
import com.ca.intertest.common.Logger;
import com.ca.intertest.common.TreeObject;
import com.ca.intertest.common.TreeType;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.tools.BacktraceLogMessage;
import com.ca.intertest.tools.CallTraceListMessage;
import com.ca.intertest.ui.lister.ListerEditor;
import com.ca.intertest.ui.views.backtrace.BacktracePage;
import com.ca.intertest.ui.views.breakpoint.BreakpointPage;
import com.ca.intertest.ui.views.calltrace.CalltracePage;
import com.ca.intertest.ui.views.data.AbstractDataViewPage;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.PageBookView;

public class PositioninFileAction implements IViewActionDelegate, IDoubleClickListener {

	static final String cacopyright = "Copyright \ufffd 2017 Example Corp"; //$NON-NLS-1$
    
    /**
     * Statement from the last selection; zero or less means there is nothing to position.
     */
    private int stmt=-1;
    private PageBookView book = null;
    private ListerEditor editor;
    /**
     * Set only by trace and call records and not cleared on other selections, so it is meaningful
     * only for the backtrace and call-trace pages.
     */
    private String program;
 
    public PositioninFileAction() {
    	super();
	}
    
    public void init(IViewPart view) {
    	if ( view instanceof PageBookView ) {
    		book = (PageBookView)view;
    	}
	}

	public void run(IAction action) {

		if ( stmt <= 0 || book == null) return;
		
		IPage page = book.getCurrentPage();
		
		// Breakpoint and data pages already hold their editor; any page type not handled below
		// ends the action without moving anything.
		if (	page instanceof BreakpointPage ) {
			
			BreakpointPage bppage = (BreakpointPage) page;
			editor = bppage.getEditor();
			
		} else if ( page instanceof AbstractDataViewPage ) {
			
			AbstractDataViewPage keeppage = (AbstractDataViewPage) page;
			editor = keeppage.getEditor();
			
		} else if ( page instanceof BacktracePage) {

			final debugSession session = ((BacktracePage) page).getSession();
	
			// The program name from the selected record picks the file; a program unknown to the
			// session, or an editor that fails to open, ends the action.
			final debugFile file = session.getFile(program);
			if (file != null) {
					try {
						editor = (ListerEditor) book.getSite().getPage()
								.openEditor(
										new FileEditorInput(
												(IFile) file.getResource()),
										"com.ca.intertest.ui.lister");
					} catch (PartInitException e) {
						Logger.loggit(e);
						return;
					}
				} else {
					return;
				}
			} else if ( page instanceof CalltracePage) {
				
				final debugSession session = ((CalltracePage) page).getSession();
		
				final debugFile file = session.getFile(program);
				if (file != null) {
						try {
							editor = (ListerEditor) book.getSite().getPage()
									.openEditor(
											new FileEditorInput(
													(IFile) file.getResource()),
											"com.ca.intertest.ui.lister");
						} catch (PartInitException e) {
							Logger.loggit(e);
							return;
						}
					} else {
						return;
					}
			} else 
				return; 
			
			editor.positionDebugStatement(stmt);
	}

	public void selectionChanged(IAction action, ISelection selection) {
		boolean enabled = false;

		IStructuredSelection sel = (IStructuredSelection) selection;

		stmt = 0;
		if (sel.size() == 1) {
			Object obj = sel.getFirstElement();

			if (obj instanceof IT_TreeItem) {
				if (((IT_TreeItem) obj).getType() == TreeType.MARKER) {
					obj = ((IT_TreeItem) obj).getObj();
				}
			}
			if (obj instanceof IMarker) {

				IMarker marker = (IMarker) obj;
				// A marker without a stmtNumber attribute defaults to zero and so leaves the
				// action disabled.
				Integer statement = marker.getAttribute(
						"stmtNumber", 0); //$NON-NLS-1$
				if (statement != null && statement.intValue() > 0) {
					stmt = statement.intValue();
				}

			} else if (obj instanceof TreeObject) {

				TreeObject treeobject = (TreeObject) obj;
	
				// Tree objects must carry a statementnumber attribute whose value is an Integer.
				stmt = ((Integer) Attribute.getValue("statementnumber", treeobject)).intValue(); //$NON-NLS-1$
			
			} else if ( obj instanceof BacktraceLogMessage.TraceLogRecord ) {
				
				stmt = ((BacktraceLogMessage.TraceLogRecord)obj).firstStatement; 
				program = ((BacktraceLogMessage.TraceLogRecord)obj).program;
				
			} else if ( obj instanceof  CallTraceListMessage.CallLogRecord ) {

				CallTraceListMessage.CallLogRecord calllogrecord = (CallTraceListMessage.CallLogRecord)obj; 
				stmt = calllogrecord.getStatement();
				program = calllogrecord.getProgram();
			}
			
		}
		
		if (stmt > 0 ) {
	    	enabled = true;
		}else {
			enabled = false;
		}
    	if ( action != null ) {
    		action.setEnabled(enabled);
        }
	}
	
    //A double click in a tree view
    public void doubleClick(DoubleClickEvent event) {
    	// Double clicks follow the same path as the menu action but with a null action, which
    	// selectionChanged skips when setting enablement; run still checks the statement itself.
    	selectionChanged(null,event.getSelection());
    	run(null);
    }
}
