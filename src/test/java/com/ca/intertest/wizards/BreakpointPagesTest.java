/*
 * Checks that the CICS line and global breakpoint wizards write what their pages show into the
 * attribute map they were given. Setup creates a project with the intertest and CICS natures,
 * stores the listing as a one-entry zip, and adds the project as a debug session that holds that
 * file. It then opens the file in the lister editor, and teardown closes that editor unsaved and
 * deletes the project. Each test builds a wizard over a map from lineAttributes and creates its
 * dialog without opening it. It then edits the page's widgets directly, calls performBaseFinish
 * and then performFinish, and reads the results back from the same map.
 */
package com.ca.intertest.wizards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.intertest.debug.BreakpointMarkerAttributes;
import com.ca.intertest.debug.ConditionalBreakpointMessage;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.VariableBreakpointMessage;
import com.ca.intertest.ui.lister.ListerEditor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import eclipse.junit.ui.UIThread;

/** The breakpoint pages of a CICS listing: Finish writes what the page shows into the wizard's attributes. */
@UIThread
class BreakpointPagesTest {

	/**
	 * Unlike the listing in ViewsTest, this one starts with a page heading line before the ruler
	 * line, and its statement 10 is the MOVE line.
	 */
	private static final String LISTING = """
		PP 5655-EC6 IBM Enterprise COBOL for z/OS  6.3.0          SAMPLE    Date 01/15/2024  Time 10:00:00   Page     1
		  LineID  PL SL  ----+-*A-1-B--+----2----+----3----+----4----+----5----+----6----+----7-|--+----8 Map and Cross Reference
		  000001                IDENTIFICATION DIVISION.
		  000002                PROGRAM-ID. SAMPLE.
		  000003                DATA DIVISION.
		  000004                WORKING-STORAGE SECTION.
		  000005                01  WS-AREA.
		  000006                    05  WS-COUNT      PIC S9(4) COMP VALUE 0.
		  000007                    05  WS-FLAG       PIC X.
		  000008                PROCEDURE DIVISION.
		  000009                MAIN-PARA.
		  000010                    MOVE 1 TO WS-COUNT
		  000011                    GOBACK.
		""";

	/**
	 * Recreated for each test. The fixed name BPTEST means a leftover project would make create
	 * throw.
	 */
	private IProject project;
	/**
	 * The lister editor on SAMPLE.intertest. Its site supplies the shell for each dialog, and
	 * teardown closes it.
	 */
	private ListerEditor editor;

	@BeforeEach
	void openListing() throws Exception {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		project = workspace.getRoot().getProject("BPTEST");
		// Here the natures are placed in a new description that is passed to create, so the
		// project has them from the moment it exists.
		IProjectDescription description = workspace.newProjectDescription("BPTEST");
		description.setNatureIds(new String[] { "com.ca.intertest.natures.intertest", "com.ca.intertest.natures.cics" });
		project.create(description, null);
		project.open(null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("listing"));
			zip.write(LISTING.getBytes(StandardCharsets.US_ASCII));
		}
		IFile file = project.getFile("SAMPLE.intertest");
		// The file is written with force true and not marked derived.
		file.create(bytes.toByteArray(), true, false, null);
		// This time the session is keyed by the project, and the file is added to it.
		Debug.getInstance().addDebugSession(project).addDebugfile(file);
		editor = (ListerEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
				file, "com.ca.intertest.ui.lister");
	}

	@AfterEach
	void deleteProject() throws Exception {
		// Closes only this editor, without saving, before the project and its file are deleted.
		editor.getSite().getPage().closeEditor(editor, false);
		project.delete(true, true, null);
	}

	private static Map<String, Object> lineAttributes() {
		// Statement 10 and its source text are the values that come back in the expected MESSAGE
		// strings. Callers add their own keys and later read the wizard's output from this map.
		Map<String, Object> attributes = BreakpointMarkerAttributes.getBaseAttributes();
		attributes.put("stmtNumber", 10);
		attributes.put("source", "MOVE 1 TO WS-COUNT");
		return attributes;
	}

	@Test
	void conditionalPageFinishesWithTheConditionAndTheOptionsItShows() {
		Map<String, Object> attributes = lineAttributes();
		// The wizard gets the map itself, and the assertions below read the results from that same
		// map.
		CICSLineBreakpointWizard wizard = new CICSLineBreakpointWizard(editor, attributes);
		IntertestWizardDialog dialog = new IntertestWizardDialog(editor.getSite().getShell(), wizard);
		// create builds the shell and the page controls without open, so no modal loop blocks the
		// test, which runs on the UI thread.
		dialog.create();
		try {
			ConditionalBreakpointPage page = (ConditionalBreakpointPage) wizard.getBreakpointpages()[1];
			dialog.showPage(page);
			// With the condition fields still empty, the wizard is not yet allowed to finish.
			assertFalse(wizard.canFinish());
			page.variable.setText("WS-COUNT");
			// Index 2 in the operator combo is expected to be stored as operator 3, so the stored
			// code is not the raw index.
			page.operator.select(2);
			page.value.setText("5");
			page.skipCount.setText("3");
			page.stopAfter.setSelection(true);
			page.dropMonitoring.setSelection(true);
			assertTrue(wizard.canFinish());

			// The test calls performBaseFinish before performFinish and then reads both sets of
			// results from the same map.
			page.performBaseFinish();
			assertInstanceOf(ConditionalBreakpointMessage.class, page.performFinish());
			assertEquals("WS-COUNT", attributes.get("left_variable"));
			assertEquals(3, attributes.get("operator"));
			assertEquals("5", attributes.get("right_variable"));
			// The line wizard is expected to store sub_type 2 and global false.
			assertEquals(2, attributes.get("sub_type"));
			assertEquals(false, attributes.get("global"));
			// The skip count typed as the text 3 is expected to be stored as the Integer 3, not a
			// string.
			assertEquals(3, attributes.get("skip_count"));
			assertEquals(true, attributes.get("stop_after"));
			assertEquals(true, attributes.get("drop_monitoring"));
			// The message is built from the breakpoint kind, the file name, statement 10 and the
			// source set in lineAttributes.
			assertEquals("Conditional: SAMPLE.intertest [Statement: 10] - MOVE 1 TO WS-COUNT", attributes.get(IMarker.MESSAGE));
			// no conditional breakpoint on the statement yet: the edited one stays enabled
			assertTrue(page.isNewBP());
		} finally {
			// Closed in finally so that a failed assertion does not leave the dialog shell open
			// for later tests.
			dialog.close();
		}
	}

	@Test
	void globalWizardStartsOnTheWatchPageLoadedFromTheAttributes() {
		Map<String, Object> attributes = lineAttributes();
		// The watch marker type is what the test pairs with the global wizard opening on its
		// variable page.
		attributes.put("markerType", "com.ca.intertest.breakpoint.watch");
		attributes.put("left_variable", "WS-FLAG");
		attributes.put("skip_count", 2);
		CICSGlobalBreakpointWizard wizard = new CICSGlobalBreakpointWizard(editor, attributes);
		IntertestWizardDialog dialog = new IntertestWizardDialog(editor.getSite().getShell(), wizard);
		dialog.create();
		try {
			VariableBreakpointPage page = (VariableBreakpointPage) wizard.getBreakpointpages()[0];
			// The variable page is expected to be current right after create, without any showPage
			// call.
			assertSame(page, dialog.getCurrentPage());
			// The page is expected to load its fields from the map. The Integer skip count 2 is
			// shown as the text 2.
			assertEquals("WS-FLAG", page.variable.getText());
			assertEquals("2", page.skipCount.getText());
			// An empty variable name must block Finish. The name is then set back so the finish
			// below can go ahead.
			page.variable.setText("");
			assertFalse(wizard.canFinish());
			page.variable.setText("WS-COUNT");

			page.performBaseFinish();
			assertInstanceOf(VariableBreakpointMessage.class, page.performFinish());
			assertEquals("WS-COUNT", attributes.get("left_variable"));
			// Here sub_type is expected to be 0, against 2 from the conditional page.
			assertEquals(0, attributes.get("sub_type"));
			// The skip count was not edited, so the loaded 2 is expected to be written back
			// unchanged.
			assertEquals(2, attributes.get("skip_count"));
			assertEquals("Variable: SAMPLE.intertest [Statement: 10] - MOVE 1 TO WS-COUNT", attributes.get(IMarker.MESSAGE));
		} finally {
			dialog.close();
		}
	}
}
