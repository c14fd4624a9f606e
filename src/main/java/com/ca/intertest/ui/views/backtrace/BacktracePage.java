package com.ca.intertest.ui.views.backtrace;

import com.ca.intertest.common.IViewConnector;
import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.common.Outline;
import com.ca.intertest.debug.CVMI;
import com.ca.intertest.debug.CVMO;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.IDebugListener;
import com.ca.intertest.debug.debugBatchSession;
import com.ca.intertest.debug.debugCICSSession;
import com.ca.intertest.debug.debugEvent;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.tools.BacktraceLogMessage.TraceLogRecord;
import com.ca.intertest.tools.DebugMessage;
import com.ca.intertest.tools.HexUtil;
import com.ca.intertest.tools.IScanSource;
import com.ca.intertest.tools.ITException;
import com.ca.intertest.ui.lister.ListerEditor;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.IPageBookViewPage;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.texteditor.AnnotationPreference;
import org.eclipse.ui.texteditor.AnnotationPreferenceLookup;

/**
 * This is the page that we dynamically display in the PageBookView when project's debug results
 * become active.
 * 
 */
public class BacktracePage extends Page 
	implements IPageBookViewPage, IAdaptable, IDebugListener, ISelectionListener, IViewConnector 
{

final static String cacopyright = "Copyright \ufffd 2017 Sample Vendor"; 

private TableViewer viewer;	
private static final Debug debug = Debug.getInstance(); // debug subsystem	
private debugSession session = null; // debug session for this page
private Table table;
private Control control;
private String description = "";
private BacktracePageBook pagebook;
private org.eclipse.swt.graphics.Color oldcolor = null;
ImageDescriptor pointerDescriptor = null;
private int currentIP = 0;
private final AnnotationPreferenceLookup lookup= new AnnotationPreferenceLookup();

	
public BacktracePage(IProject project) {
	if (project != null) {
		session = debug.getSession(project);
	}
	debug.addItemToViewsList(this);
}

public void createControl(Composite parent) {
	// The session must be set before this runs; a page built with a null project has no session
	// and fails here.
	session.addDebugListener(this);
	table = new Table(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
	for (int i = 0; i < BacktracePageBook.labels.length; i++) {
		TableColumn column = new TableColumn(table, BacktracePageBook.styles[i]);
		column.setText(BacktracePageBook.labels[i]);
		column.setMoveable(true);
		column.setResizable(true);
		column.setData(new Integer(i));
		column.addControlListener(new ControlListener() {

			@Override
			public void controlMoved(ControlEvent e) {
				if (viewer != null) {
					Table table = viewer.getTable();
					if (!table.isDisposed()) {
						pagebook.setOrder(table.getColumnOrder());
					}
				}
			}

			@Override
			public void controlResized(ControlEvent e) {
				TableColumn column = (TableColumn) e.getSource();
				if (!column.isDisposed()) {
					Integer id = (Integer) column.getData();
					BacktracePage.this.pagebook.getWidth()[id.intValue()] = column.getWidth();
				}
			}
		});
	}
	table.setHeaderVisible(true);
	table.setLinesVisible(true);
	viewer = new TableViewer(table);
	viewer.setContentProvider(new BacktraceContentProvider());
	viewer.setLabelProvider(new BacktraceLabelProvider());
	reSize();
	
	// At a breakpoint the talker's CVMO is the input, so the pointer row can be coloured at once.
	if (session.isAtBreakpoint()) {
		CVMO initialCVMO = session.getTalker().getBreakpointCVMO();
		viewer.setInput(initialCVMO);
		setCursor(); // ensures that we can see the bp line 
	} else {
		viewer.setInput(session);
	}
	control = viewer.getControl();
	MenuManager menuMgr = new MenuManager("#PopupMenu");
	menuMgr.add(new Separator("com.ca.intertest.ui.views.backtrace"));
	menuMgr.add(new Separator("additions"));
	Menu menu = menuMgr.createContextMenu(control);
	control.setMenu(menu);
	try {
		getSite().registerContextMenu("com.ca.intertest.ui.views.backtrace", menuMgr, viewer);
	} catch (Exception e1) {
	}
	getSite().setSelectionProvider(viewer);
	getSite().getPage().addSelectionListener(this);
	
	table.setFont(JFaceResources.getTextFont());
}

public Control getControl() {
	return control;
}

public void setFocus() {
	pagebook.setContentDescription(description);
	
}

public void reSize() {
	if (table != null && !table.isDisposed()) {
		table.setColumnOrder(pagebook.getOrder());
		for (TableColumn column : table.getColumns()) {
			Integer colid = (Integer) column.getData();
			column.setWidth(pagebook.getWidth()[colid.intValue()]);
		}
	}
	pagebook.setContentDescription(description);

}

@SuppressWarnings("rawtypes")
@Override
public Object getAdapter(Class adapter) {
	return null;
}

public BacktracePageBook getPagebook() {
	return pagebook;
}

public void setPagebook(BacktracePageBook pagebook) {
	this.pagebook = pagebook;

}

private final class BacktraceContentProvider implements
		IStructuredContentProvider {


	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public Object[] getElements(Object inputElement) {

		if (inputElement instanceof CVMO ||
				inputElement instanceof BacktracePage ||
				inputElement instanceof debugCICSSession ||
				inputElement instanceof debugBatchSession) {
			// Refreshing currentIP here keeps the highlight reset in processExecute aimed at the
			// same row that setCursor last coloured.
			currentIP = session.getCurrentIP();
			ArrayList<TraceLogRecord> tracelog = session.getTracelog();
			String program = "";
			Outline outline = null;
			IEditorPart editor = null;
			IDocument document = null;

		/* set line numbers in trace records  */
			for (TraceLogRecord record : tracelog) {
				// Records for one program are usually adjacent, so the editor, outline and
				// document lookups run only when the program name changes, not for every record.
				if (!program.equals(record.program)) { // need to process a different program
					program = record.program; // maybe an INCLUDE?
					debugFile debugfile = session.getFile(program);
					if (debugfile == null)
						editor = null;
					else {
						FileEditorInput editorInput = new FileEditorInput((IFile)debugfile.getResource());
						editor = findEditorWithoutRestore(editorInput);
					}
					// An open ListerEditor supplies both the outline and the live document;
					// without one, only line numbers come from Outline and the text column stays
					// unset.
					if (editor instanceof ListerEditor) {
						outline = ((ListerEditor)editor).getOutline();
						document = ((ListerEditor)editor).getDocument();
					} else {
						editor = null;
						document = null;
						try {
							outline = Outline.getInstance(debugfile);
						} catch (ITException e) {
							outline = null;
							document = null;
						}
					}
				}
		/* have outline or a listing, find the line number */
				if (outline != null) {
					// Line numbers are recomputed on every getElements call, so a listing opened
					// later fills in the text on the next refresh.
					record.linenumber = outline.getLineNumber(record.firstStatement);
		/* update the record with the line text */
					if (document != null) {
						try {
							// Line numbers are 1-based but IDocument lines are 0-based, so line 1
							// reads document line 0; a record whose number is out of range keeps
							// its old text.
							IRegion region = document.getLineInformation(record.linenumber - 1);
							String line = document.get(region.getOffset(), region.getLength());
							record.text = HexUtil.rightTrim(line);
						} catch (BadLocationException e) {
						}
					}
				}
			}
			return tracelog.toArray(new TraceLogRecord[tracelog.size()]);
		} else
			return new Object[0];
	}

	/**
	 * Checks to see if the input is in an opened editor. If it is, prefer to
	 * reuse it, rather than opening a new editor.
	 * 
	 * @param editorInput
	 * @return the IEditorPart or null if none
	 */
	private IEditorPart findEditorWithoutRestore(IEditorInput editorInput) {
		IWorkbenchPage wp = getSite().getPage();
		IEditorReference[] editorRefs = wp.getEditorReferences();
		for (IEditorReference editorRef : editorRefs) {
			try {
				// Only editors already in the page are compared; getEditor(false) does not restore
				// an editor that has not been materialised, so null can come back for a matching
				// input.
				if (editorRef.getEditorInput().equals(editorInput)) {
					return editorRef.getEditor(false);
				}
			} catch (PartInitException e) {
				Logger.loggit(e);
			}
		}
		return null;
	}
	
	@Override
	public void dispose() {
		// do nothing	
	}
}

/**
 * Supplies the column texts of the trace records and the pointer image
 */
private class BacktraceLabelProvider implements ITableLabelProvider 
{

/** The pointer image, made at its first use and disposed with the provider */
private Image pointer;

public Image getColumnImage(Object element, int columnIndex) {
	if (columnIndex == 0 && pointerDescriptor != null) {
		// The image is shown while pointerDescriptor is set; setCursor sets it only around its forced
		// refresh, so only the pointer row gets the image.
		if (pointer == null)
			pointer = pointerDescriptor.createImage();
		return pointer;
	}
	return null;
}

public String getColumnText(Object element, int columnIndex) {
	TraceLogRecord item = (TraceLogRecord) element;
	switch (columnIndex) {
	case BacktracePageBook.TRACE_PROGRAM:
		return item.program;
	case BacktracePageBook.TRACE_STATEMENT:
		// Numbers below 2 show the statement alone, as 000123; from 2 upward the number is
		// appended, as 000123.2.
		if (item.number < 2) 
			return String.format("%06d", item.firstStatement);
		else
			return String.format("%06d.%d", item.firstStatement, item.number);
	case BacktracePageBook.TRACE_TEXT:
		return (item.text == null) ? Messages.BacktracePage_7
									: item.text;
	default:
		return item.toString();
	}
}

public void addListener(ILabelProviderListener listener) {
	// do nothing

}

public void dispose() {
	if (pointer != null)
		pointer.dispose();
}

public boolean isLabelProperty(Object element, String property) {
	return false;
}

public void removeListener(ILabelProviderListener listener) {
	// do nothing

}

}

/********************************************** debug events *************************************************/
	@Override
	public void debugEventOccured(final debugEvent event) {
		Display display = Display.getDefault();
		// The listener can fire after the page is disposed; events are dropped then rather than
		// touching a dead widget.
		if (display == null || viewer.getControl().isDisposed())
			return;
		try {
			// syncExec runs on the UI thread and blocks the caller until the table has been
			// updated.
			display.syncExec (new Runnable() {
				public void run() {
					// Inactive views skip updates; their contents are rebuilt through refreshPage
					// when shown again.
					if (pagebook.isActive()) {
						Object source = event.getSource();
						if (source instanceof CVMO) {
							processBreakpoint(event);
						} else if (source instanceof CVMI) {
							processExecute(event);
						}
					}
				}
			});
		} catch (Exception e) {
			Logger.loggit(e);
			// most likely cause: the widget is disposed, no viewer to show it
		}
	}

private void processExecute(debugEvent event) {
	CVMI cvmi = (CVMI) event.getSource();
	for (DebugMessage message : cvmi.getMessages() ) {
		switch (message.getMessageID()) {
		case 15:
			// currentIP is 1-based and 0 means no pointer row; oldcolor is null until setCursor
			// has coloured a row.
			if (currentIP > 0 && oldcolor != null) {	// have something to reset
				int ix = currentIP-1;
				TableItem item = table.getItem(ix);
				item.setBackground(oldcolor);
				Object element = viewer.getElementAt(ix);
				viewer.refresh(element, true, true);
			}
			break;
		case 26:	// no item selected
			viewer.setInput(null);
			viewer.refresh();
			break;
		}
	}
}

public void refreshViewer() {
	viewer.refresh();
}

private void processBreakpoint(debugEvent event) {
	CVMO cvmo = (CVMO) event.getSource();
	for (DebugMessage message : cvmo.getMessages()) {
		switch (message.getMessageID()) {
		case 1:	// introspection return
			int type = session.getTalker().getBreakType();
			switch (type) {
			// For break types 10 and 11 the input is kept and only the pointer moves.
			case 10:
			case 11:
				break;
			default:
				viewer.setInput(cvmo);
				break;
			}

			// make the pointer track the current IP
			setCursor();
			// Only the first message with ID 1 is handled; later messages in the same CVMO are
			// ignored.
			return;

		default:
			break;
		}
	}
}

private void setCursor() {
	currentIP = session.getCurrentIP(); // reflect current IP
	if (currentIP > 0) {
		// IP 1 maps to table row 0.
		int ix = currentIP - 1;	// index, not an IP
		AnnotationPreference ap= lookup.getAnnotationPreference(ListerEditor.POINTER);
		pointerDescriptor = ap.getImageDescriptor();
		RGB rgb = ap.getColorPreferenceValue();
		try {
			TableItem item = table.getItem(ix);
			oldcolor = item.getBackground();
			// The row is tinted with the colour of the lister's pointer annotation so both views
			// mark the current statement alike.
			item.setBackground(new org.eclipse.swt.graphics.Color(Display.getDefault(),rgb));
			Object element = viewer.getElementAt(ix);
			viewer.refresh(element, true, true);	// must use "true" to force label update
			// The image descriptor is cleared right after the forced label update, so later
			// refreshes draw no pointer image.
			pointerDescriptor = null;
			viewer.setSelection(new StructuredSelection(element), true);
		} catch (IllegalArgumentException iae) {
			Logger.loggit(iae);
		}
	}
}
/**************************************** ISelectionListener ********************************************************/

/**
 * part is a pagebookview so it has multiple selectable parts
 * selection is here whenever some item changes ...if something is selected
 */
public void selectionChanged(IWorkbenchPart part, ISelection selection) {
	
	// Only selections from this view's own table open the listing, and only in the page shown: the
	// pages of other projects (and their sessions) listen as well.
	if (!part.equals(pagebook) || pagebook.getCurrentPage() != this)	// click occurs elsewhere -- Dialog?
		return;
	if (!(selection instanceof IStructuredSelection))
		return;
	Object obj = ((IStructuredSelection) selection).getFirstElement();
	if (!(obj instanceof TraceLogRecord))
		return;
	TraceLogRecord record = (TraceLogRecord) obj;
	debugFile debugfile = session.getFile(record.program);
	if (debugfile == null)	// a program without a listing in the session
		return;
	
	IEditorPart opened = null;
	try {
		opened = getSite().getPage().openEditor(new FileEditorInput((IFile)debugfile.getResource()), "com.ca.intertest.ui.lister");
	} catch (PartInitException e) {
		Logger.loggit(e);
		return;
	}

	ListerEditor editor = (ListerEditor)opened;
	IScanSource scansource = editor.getScansource();
	IDocument document = editor.getDocument();
	try {
		IRegion region = document .getLineInformation(record.linenumber - 1);
 		/* 
 		 * default handling is to show the whole line
 		 * but line numbers have sequence in their length:
 		 * must make the selection the length of the statement 
 		 */
 		int srcStart = Math.min(scansource.getSourceOffset(), region.getLength());
		int maxwidth = scansource.getSourceLength();
		// Listing lines carry a prefix before the source, so selection starts srcStart characters
		// in and is clamped to the rest of the line: a 90-character line with srcStart 8 and
		// source length 72 selects 72; with source length 90 it selects 82; a line shorter than
		// the prefix selects nothing at its end.
		int regionwidth = (region.getLength()- srcStart);
		if (maxwidth > regionwidth)
			maxwidth = regionwidth;
		editor.selectAndReveal(region.getOffset() + srcStart, maxwidth);
	} catch (BadLocationException e) {
		Logger.loggit(e);
	}
}

public debugSession getSession() {
	return session;
}

public TableViewer getViewer() {
	return viewer;
}

@Override
public void refresh(debugSession session) {
	this.session = session;
	viewer.refresh();
}

public void saveLastSessionNameInWorkspace() {
	// The workspace path is converted to backslash separators before the file name is appended.
	String pathToWorkspaces = ResourcesPlugin.getWorkspace().getRoot().getLocation().toString().replace("/", "\\");
	PrintWriter writer;
	try {
		writer = new PrintWriter(pathToWorkspaces + "//name.session");
		writer.write (session.getName());
		writer.close(); 
	} catch (FileNotFoundException e) {
		e.printStackTrace();
	}
}

}
