/*
 * Runs the lister editor, the outline, the ruler's breakpoint annotations, the debug tree view and
 * the server view of a live workbench against a small listing. Before each test, a project with
 * two natures is created, the listing is stored in it as a one-entry zip, and that file is passed
 * to Debug.addDebugSession. After each test, every editor is closed without saving and the project
 * is deleted. Tests open editors or views on the shared page and then check what the widgets show.
 * Some tests first run pending UI events with Workbench.processEvents, because views may update
 * only once those events have run.
 */
package com.ca.intertest.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.intertest.common.IT_TreeItem;
import com.ca.intertest.common.TreeType;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.server.FileServer;
import com.ca.intertest.server.ServerList;
import com.ca.intertest.ui.actions.RulerBreakpointAction;
import com.ca.intertest.ui.lister.ListerEditor;
import com.ca.intertest.ui.views.debugtree.DebugTreeView;
import com.ca.intertest.ui.views.outline.OutlinePage;
import com.ca.intertest.ui.views.server.ServerView;

import eclipse.junit.ui.UIThread;
import eclipse.junit.ui.Workbench;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.ShowInContext;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.ui.views.contentoutline.ContentOutline;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs each test and each before-each and after-each method through Workbench.syncExec, because
 * SWT widgets may only be touched on the UI thread.
 */
@UIThread
class ViewsTest {

	/** A small compile listing in the format of tools.scanCOBOL. */
	private static final String LISTING = """
		  LineID  PL SL  ----+-*A-1-B--+----2----+----3----+----4----+----5----+----6----+----7-|--+----8
		  000001                IDENTIFICATION DIVISION.
		  000002                PROGRAM-ID. SAMPLE.
		  000003                DATA DIVISION.
		  000004                WORKING-STORAGE SECTION.
		  000005                01  WS-COUNT          PIC S9(4) COMP VALUE 0.
		  000006                PROCEDURE DIVISION.
		  000007                MAIN-PARA.
		  000008                    MOVE 1 TO WS-COUNT
		  000009                    GOBACK.
		""";

	/**
	 * Recreated before each test and deleted after it. Because the name is fixed, a project left
	 * behind by an earlier run would make create throw.
	 */
	private IProject project;
	/**
	 * The zipped listing. Tests open it in the lister editor, look it up in the Debug singleton
	 * and copy it to a second project.
	 */
	private IFile listing;
	/**
	 * Taken in setup and also used in teardown to close the editors that the tests opened.
	 */
	private IWorkbenchPage page;

	@BeforeEach
	void createProject() throws Exception {
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("VIEWSTEST");
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		// Changes to the description take effect only when it is passed back through
		// setDescription.
		description.setNatureIds(new String[] { "com.ca.intertest.natures.intertest", "com.ca.intertest.natures.batch" });
		project.setDescription(description, null);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The file holds a zip whose only entry, named listing, is the ASCII text of LISTING, not
		// the text itself.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("listing"));
			zip.write(LISTING.getBytes(StandardCharsets.US_ASCII));
		}
		listing = project.getFile("SAMPLE.intertest");
		listing.create(new ByteArrayInputStream(bytes.toByteArray()), true, null);
		// Registers the file with the Debug singleton, where debugTreeShowsTheFileUnderItsSession
		// finds it again through getResource and getSession.
		Debug.getInstance().addDebugSession(listing);
	}

	@AfterEach
	void deleteProject() throws Exception {
		// Editors are closed first, with false so nothing is saved, so that no editor is left open
		// on the deleted file.
		page.closeAllEditors(false);
		// The first true also removes the contents from disk, and the second forces the delete
		// past out-of-sync resources.
		project.delete(true, true, null);
	}

	@Test
	void listingOpensWithOutlineAndPositions() throws Exception {
		ListerEditor editor = assertInstanceOf(ListerEditor.class,
				page.openEditor(new FileEditorInput(listing), "com.ca.intertest.ui.lister"));
		// The document must equal LISTING exactly, which shows the editor displays the unzipped
		// entry rather than the file's zip bytes.
		assertEquals(LISTING, editor.getDocument().get());
		assertFalse(editor.isEditable());

		ContentOutline outline = (ContentOutline) page.showView(IPageLayout.ID_OUTLINE);
		// The outline takes its page from the active part. The editor is activated again after
		// showView, and the events are run so the outline has switched to the editor's page before
		// it is read.
		page.activate(editor);
		Workbench.processEvents();
		OutlinePage outlinePage = assertInstanceOf(OutlinePage.class, outline.getCurrentPage());
		List<String> divisions = new ArrayList<String>();
		// Only top-level items are collected, so the check is that PROCEDURE DIVISION is a root of
		// the outline tree.
		for (TreeItem item : outlinePage.getTreeViewer().getTree().getItems())
			divisions.add(item.getText());
		assertTrue(divisions.contains("PROCEDURE DIVISION"), divisions.toString());

		// jump to a statement: its source columns are selected
		editor.positionDebugStatement(8);
		ITextSelection selection = (ITextSelection) editor.getSelectionProvider().getSelection();
		assertEquals("MOVE 1 TO WS-COUNT", selection.getText().trim());
	}

	@Test
	void enabledBreakpointsShowInTheRuler() throws Exception {
		ListerEditor editor = (ListerEditor) page.openEditor(new FileEditorInput(listing), "com.ca.intertest.ui.lister");
		IDocument document = editor.getDocument();
		int line = document.getLineOfOffset(LISTING.indexOf("000008"));
		int start = document.getLineOffset(line);
		int end = start + document.getLineLength(line);
		IMarker[] marker = new IMarker[1];
		// Creating the marker inside workspace.run batches the creation and the attribute setting
		// into one workspace operation. The one-element array carries the marker out of the
		// lambda.
		ResourcesPlugin.getWorkspace().run(monitor -> marker[0] = breakpoint(listing, line, start, end), null);
		IAnnotationModel model = editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput());
		// The annotation model belongs to the editor's input. The enabled marker is expected to be
		// there as soon as the operation ends, with no event processing.
		assertTrue(hasAnnotation(model, marker[0]));

		// a disabled breakpoint leaves the ruler
		marker[0].setAttribute("BREAKPOINT_ENABLED", false);
		assertFalse(hasAnnotation(model, marker[0]));

		// a copy in a project without a debug session, with a breakpoint left on it: its ruler menu still updates
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("VIEWSPLAIN");
		plain.create(null);
		plain.open(null);
		try {
			IFile copy = plain.getFile(listing.getName());
			// The copy keeps the file name SAMPLE.intertest and is placed in the other project.
			listing.copy(copy.getFullPath(), true, null);
			breakpoint(copy, line, start, end);
			RulerBreakpointAction ruler = new RulerBreakpointAction((ListerEditor) page.openEditor(new FileEditorInput(copy), "com.ca.intertest.ui.lister"), null);
			ruler.update();
			// The copy carries a breakpoint marker, yet after update the action is expected to
			// report no resource markers.
			assertTrue(ruler.getResourceMarkers().isEmpty());
		} finally {
			// Deleted in finally so that a failed assertion does not leave VIEWSPLAIN behind to
			// break the next create.
			plain.delete(true, true, null);
		}
	}

	/** An enabled statement breakpoint as the ruler sets it, on statement 8 at the given line. */
	private static IMarker breakpoint(IFile file, int line, int start, int end) throws CoreException {
		// The marker is created directly on the file. Any resource-change listeners then see it as
		// they would a marker set from the ruler.
		IMarker marker = file.createMarker("com.ca.intertest.breakpoint.unconditional");
		// Names and values pair up by index. LINE_NUMBER is one-based, hence line + 1. stmtNumber
		// is always 8, whatever line is passed, and sub_type is always 2.
		marker.setAttributes(
				new String[] { IMarker.LINE_NUMBER, IMarker.CHAR_START, IMarker.CHAR_END, "stmtNumber", "BREAKPOINT_ENABLED", "sub_type" },
				new Object[] { line + 1, start, end, 8, true, 2 });
		return marker;
	}

	private static boolean hasAnnotation(IAnnotationModel model, IMarker marker) {
		// Walks every annotation in the model. A match needs a MarkerAnnotation whose marker
		// equals the given one, so other annotations on the same line do not count.
		for (Iterator<?> it = model.getAnnotationIterator(); it.hasNext();) {
			Object annotation = it.next();
			if (annotation instanceof MarkerAnnotation && marker.equals(((MarkerAnnotation) annotation).getMarker()))
				return true;
		}
		// Reached when the model holds no annotation for this marker, including when the model is
		// empty.
		return false;
	}

	@Test
	void debugTreeShowsTheFileUnderItsSession() throws Exception {
		// The view is found by its id and cast, so a different view class registered under that id
		// would fail here with ClassCastException.
		DebugTreeView view = (DebugTreeView) page.showView("com.ca.intertest.ui.views.debug");
		Object file = Debug.getInstance().getResource(listing);
		// show is expected to return true and to select the element that wraps the given resource.
		assertTrue(view.show(new ShowInContext(file, null)));
		// The first selected element is the IT_TreeItem whose getObj is the resource itself.
		IT_TreeItem item = (IT_TreeItem) view.getTreeViewer().getStructuredSelection().getFirstElement();
		assertEquals(file, item.getObj());
		// The item's root is expected to be a SESSION node holding the session that Debug keeps
		// for the project.
		assertEquals(TreeType.SESSION, item.getRoot().getType());
		assertEquals(Debug.getInstance().getSession(project), item.getRoot().getObj());
	}

	@Test
	void serverViewFollowsTheServerList() throws Throwable {
		ServerView view = (ServerView) page.showView("com.ca.intertest.ui.views.serverview");
		FileServer server = new FileServer("VIEWSTEST", "localhost", 9, "HTTP");
		// The server view is already open, so the test checks that it picks up a list change made
		// after it was created.
		ServerList.getInstance().addServerElement(server, false);
		try {
			// Pending UI events run first, so any table refresh queued by the list change has
			// happened before the rows are read.
			Workbench.processEvents();
			TableItem row = findRow(view, "VIEWSTEST");
			assertNotNull(row);
			// Column 0 holds the name, column 1 the host and column 2 the port as text.
			assertEquals("localhost", row.getText(1));
			assertEquals("9", row.getText(2));
		} finally {
			// Removed in finally so that the shared ServerList singleton does not keep VIEWSTEST
			// after a failed assertion.
			ServerList.getInstance().removeServerElement(server);
		}
		Workbench.processEvents();
		// After the removal, and once events have run, no row named VIEWSTEST should remain.
		assertNull(findRow(view, "VIEWSTEST"));
	}

	private static TableItem findRow(ServerView view, String name) {
		// Linear scan over the table rows. Returns the first row whose column 0 equals the name,
		// or null if none matches.
		for (TableItem item : view.getViewer().getTable().getItems())
			if (name.equals(item.getText(0)))
				return item;
		return null;
	}
}
