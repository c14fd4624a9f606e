/*
 * Lets the user pick a saved trace file and replays it into the debugger views. loadTraceData
 * opens a LoadTraceDialog, finds the debug session for the chosen file, loads the trace XML into
 * that session, opens the lister editor for the returned program and asks Debug to refresh the
 * views. init must run first, because it records the view whose shell the dialog uses and
 * registers this object with Debug as a view connector. After loading, run registers itself as the
 * load-trace action and redraws the current BacktracePage, and refresh does the same redraw when
 * Debug pushes a new session.
 */
package com.ca.intertest.ui.actions;

import com.ca.intertest.common.IViewConnector;
import com.ca.intertest.common.XMLTraceUtils;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.dialogs.LoadTraceDialog;
import com.ca.intertest.ui.views.backtrace.BacktracePage;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.PageBookView;

public class LoadTraceDataAction extends AbstractDebuggingAction implements IViewConnector {
	
	/**
	 * This action is used to display the contents of a previously created
	 * trace on the various views used by InterTest.
	 */
	
	private IViewPart insideView;
	
	private Shell shell;

	public IStructuredSelection dummySelection; 

	private static Debug debug = Debug.getInstance();

	public void loadTraceData() {

		shell = insideView.getViewSite().getShell();
		
		LoadTraceDialog dialog = new LoadTraceDialog(shell);
		
		int result = dialog.open();
		
		if (result == IDialogConstants.CANCEL_ID) {
			
			return;
		}
		
		// Only the first selected element is used; if it is not a workspace file nothing is
		// loaded, but the viewer is still refreshed below.
		Object[] selectedTrace = dialog.getResult();
		
		if (selectedTrace[0] instanceof IFile) {
			
			IFile fileResource = (IFile) selectedTrace[0];
			
			// The session is looked up by file and stored in the inherited field, so getSession
			// and later refreshes see the replayed trace.
			session = debug.getSession(fileResource);

			String programName = XMLTraceUtils.loadTraceData(fileResource.getLocation().toString(), session);
			
			debug.openListerEditor(programName,session);

			debug.notifyViewForRefresh(session);

		} 
		
		if (viewer != null) {

			viewer.refresh();
			
		}
		
	}

	public void init(IViewPart view) {
		
		super.init(view);
		
		insideView = view;
		
		if (view instanceof PageBookView) {
			
			book = (PageBookView) view;
			
		}
		
		debug.addItemToViewsList(this);

	}
	
	@Override
	public void run(IAction action) {

		loadTraceData();
		
		debug.setLoadTraceAction(this);

		if (book != null) {
			
			IPage page = book.getCurrentPage();
			
			if (page instanceof BacktracePage) {
				
				BacktracePage bppage = (BacktracePage) page;
				
				bppage.refreshViewer();
				
			}
			
		}
		
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		
		// Action is always enabled.
		
		action.setEnabled(true);
		
	}

	public TreeViewer getViewer() {
		
		return viewer;
	}
	
	public debugSession getSession() {
		
		return session;
		
	}
	
	// Used by the IViewConnector to refresh the BacktracePage viewer.
	
	public void refresh(debugSession session) {

		this.session = session;
		
		if (book != null) {
			
			IPage page = book.getCurrentPage();
			
			if (page instanceof BacktracePage) {
				
				BacktracePage bppage = (BacktracePage) page;
				
				bppage.refreshViewer();
				
			}

		}

	}
	
}
