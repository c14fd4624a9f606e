/*
 * Exercises breakpoints on a compiled listing shown in the ListerEditor: ruler toggles for
 * statement breakpoints and data watches, the configure wizard for conditional and all-paragraph
 * breakpoints, and the breakpoint view's jump back to a statement. Before each test, openListing
 * builds a fresh project that holds the listing as a zipped debug file and opens it; afterwards,
 * deleteProject closes the editor and removes the project. rulerAt fakes a ruler click on one
 * listing line, each action is driven with update before run, and onlyMarker reads the result back
 * from the file's markers. runWithDialog drives the modal wizard by queuing a poller on the
 * display before the action opens it.
 */
package com.ca.intertest.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.intertest.debug.BreakpointMarker;
import com.ca.intertest.debug.BreakpointMessageFactory;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.UnconditionalBreakpointMessage;
import com.ca.intertest.debug.UnsetBreakpointMessage;
import com.ca.intertest.debug.VariableBreakpointMessage;
import com.ca.intertest.ui.actions.PositioninFileAction;
import com.ca.intertest.ui.actions.RulerBreakpointAction;
import com.ca.intertest.ui.actions.RulerConfigureBPaction;
import com.ca.intertest.ui.lister.ListerEditor;
import com.ca.intertest.wizards.IntertestWizardDialog;
import com.ca.intertest.wizards.ParagraphsBreakpointPage;

import eclipse.junit.ui.UIThread;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Breakpoints on the listing of the stand-in's CICS program CUSTINQ: the lister's ruler, the breakpoint wizards, the jump to the source. */
@UIThread
class BreakpointJobsTest {

	/**
	 * These are created anew by openListing before every test and removed by deleteProject, so no
	 * marker or editor carries over from one test to the next.
	 */
	private IProject project;
	private IFile file;
	private ListerEditor editor;

	/**
	 * Builds project BPJOBS with the two natures and wraps the listing text in a zip with one
	 * entry named "listing". It saves that zip as CUSTINQ.intertest, registers the file with a new
	 * debug session and opens it in the lister editor by id. The cast fails if a different editor
	 * opens the file.
	 */
	@BeforeEach
	void openListing() throws Exception {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		project = workspace.getRoot().getProject("BPJOBS");
		IProjectDescription description = workspace.newProjectDescription("BPJOBS");
		description.setNatureIds(new String[] { "com.ca.intertest.natures.intertest", "com.ca.intertest.natures.cics" });
		project.create(description, null);
		project.open(null);
		String listing = Files.readString(Path.of("stubs/data/CUSTINQ.lst"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the ZipOutputStream at the end of this block writes the zip's central directory,
		// so toByteArray below returns a complete archive; bytes taken before the close would not
		// form a readable zip.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("listing"));
			zip.write(listing.getBytes());
		}
		file = project.getFile("CUSTINQ.intertest");
		// force is true and keepHistory is false; creation fails if the file already exists, which
		// deleteProject prevents.
		file.create(bytes.toByteArray(), true, false, null);
		Debug.getInstance().addDebugSession(project).addDebugfile(file);
		editor = (ListerEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
				file, "com.ca.intertest.ui.lister");
	}

	/**
	 * The editor is closed without saving before its file goes away. Deleting with force and
	 * content removal frees the name BPJOBS for the next openListing, whose create would fail on
	 * an existing project.
	 */
	@AfterEach
	void deleteProject() throws Exception {
		editor.getSite().getPage().closeEditor(editor, false);
		project.delete(true, true, null);
	}

	/** The ruler as the actions see it after a click on the listing line of the given line id. */
	static IVerticalRuler rulerAt(ListerEditor editor, String lineId) throws Exception {
		IDocument document = editor.getDocument();
		// Only the first occurrence of the id followed by a space counts, so "000025 " cannot
		// match the front of a longer number such as "0000251". An id missing from the text gives
		// indexOf -1, which getLineOfOffset rejects with BadLocationException.
		int line = document.getLineOfOffset(document.get().indexOf(lineId + " "));
		// The proxy answers only getLineOfLastMouseButtonActivity, with the 0-based line found
		// above; every other method returns null, which a caller expecting a primitive would meet
		// as a NullPointerException.
		return (IVerticalRuler) Proxy.newProxyInstance(BreakpointJobsTest.class.getClassLoader(), new Class<?>[] { IVerticalRuler.class },
				(proxy, method, args) -> method.getName().equals("getLineOfLastMouseButtonActivity") ? line : null);
	}

	private IMarker onlyMarker(String type) throws Exception {
		// includeSubtypes is false and the depth is zero, so only markers of exactly this type on
		// the file itself are counted; the assertion message names the type when the count is not
		// 1.
		IMarker[] markers = file.findMarkers(type, false, IResource.DEPTH_ZERO);
		assertEquals(1, markers.length, type);
		return markers[0];
	}

	/** Opens the breakpoint manager through the action and hands its wizard dialog to the given step. */
	private static void runWithDialog(RulerConfigureBPaction action, Consumer<IntertestWizardDialog> step) {
		// Display.getCurrent is null off the UI thread, so this helper must be called on it.
		Display display = Display.getCurrent();
		// A one-element array lets the lambda post itself again, since a lambda cannot name the
		// variable it is being assigned to.
		Runnable[] find = new Runnable[1];
		find[0] = () -> {
			// Each pass looks for the shell whose data is the wizard dialog; until that shell
			// exists, the poller re-queues itself below and so keeps running inside the dialog's
			// event loop once run opens it.
			for (Shell shell : display.getShells())
				if (shell.getData() instanceof IntertestWizardDialog) {
					IntertestWizardDialog dialog = (IntertestWizardDialog) shell.getData();
					try {
						step.accept(dialog);
					} finally {
						// Closing in finally ends the modal loop, so action.run returns even when
						// the step throws.
						dialog.close();
					}
					return;
				}
			display.asyncExec(find[0]);
		};
		// The poller is posted before run because run blocks until the dialog closes; it then runs
		// from the dialog's own event loop.
		display.asyncExec(find[0]);
		action.update();
		action.run();
	}

	private static <T extends Control> List<T> widgets(Control control, Class<T> type, List<T> found) {
		// The traversal is pre-order and depth-first: a control is added before its children, so
		// list indices follow widget tree order, which the wizard test relies on for combos.get(0)
		// and texts.get(1).
		if (type.isInstance(control))
			found.add(type.cast(control));
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				widgets(child, type, found);
		return found;
	}

	@Test
	void rulerDoubleClickTogglesABreakpointAndAWatch() throws Exception {
		RulerBreakpointAction statement = new RulerBreakpointAction(editor, rulerAt(editor, "000025"));
		statement.update();
		statement.run();
		IMarker breakpoint = onlyMarker("com.ca.intertest.breakpoint.unconditional");
		assertEquals(25, breakpoint.getAttribute("stmtNumber"));
		assertEquals(2, breakpoint.getAttribute("sub_type"));
		assertInstanceOf(UnconditionalBreakpointMessage.class, BreakpointMessageFactory.getInstance(new BreakpointMarker(breakpoint))[0]);

		// a data line gets a watch on its variable
		RulerBreakpointAction data = new RulerBreakpointAction(editor, rulerAt(editor, "000013"));
		data.update();
		data.run();
		// Only the watch type is searched, so the statement breakpoint made above does not upset
		// the count of one.
		IMarker watch = onlyMarker("com.ca.intertest.breakpoint.watch");
		assertEquals("WS-BALANCE", watch.getAttribute("left_variable"));
		assertInstanceOf(VariableBreakpointMessage.class, BreakpointMessageFactory.getInstance(new BreakpointMarker(watch))[0]);

		// toggling the statement again switches its breakpoint off, and the host is told to unset it
		statement.update();
		statement.run();
		// The default of true makes a missing attribute fail, so the toggle must have written
		// false.
		assertFalse(breakpoint.getAttribute("BREAKPOINT_ENABLED", true));
		assertInstanceOf(UnsetBreakpointMessage.class, BreakpointMessageFactory.getInstance(new BreakpointMarker(breakpoint))[0]);
	}

	@Test
	void aLineWithoutAStatementTakesNoBreakpoint() throws Exception {
		RulerBreakpointAction comment = new RulerBreakpointAction(editor, rulerAt(editor, "000003"));
		comment.update();
		assertFalse(comment.isEnabled());
		assertEquals(0, file.findMarkers("com.ca.intertest.breakpoint", true, IResource.DEPTH_ZERO).length);
	}

	@Test
	void configuringANewBreakpointMakesItConditional() throws Exception {
		runWithDialog(new RulerConfigureBPaction(editor, rulerAt(editor, "000044")), dialog -> {
			// Index 1 of the wizard's page array is taken as the conditional page and shown before
			// its widgets are filled.
			IWizardPage conditional = dialog.getCurrentPage().getWizard().getPages()[1];
			dialog.showPage(conditional);
			List<Combo> combos = widgets(conditional.getControl(), Combo.class, new ArrayList<>());
			List<Text> texts = widgets(conditional.getControl(), Text.class, new ArrayList<>());
			// Widget order drives the fields: the first combo is the left variable, the second the
			// operator, the first text the right value and the second the skip count. Choosing
			// index 2 of the operator combo is expected to be stored as operator 3.
			combos.get(0).setText("WS-BALANCE");
			combos.get(1).select(2); // GT
			texts.get(0).setText("4900");
			texts.get(1).setText("1"); // skip count
			// performFinish is called directly instead of pressing Finish; runWithDialog closes
			// the dialog afterwards.
			assertTrue(dialog.getCurrentPage().getWizard().performFinish());
		});
		IMarker marker = onlyMarker("com.ca.intertest.breakpoint.conditional");
		assertEquals(44, marker.getAttribute("stmtNumber"));
		assertEquals("WS-BALANCE", marker.getAttribute("left_variable"));
		assertEquals(3, marker.getAttribute("operator"));
		assertEquals("4900", marker.getAttribute("right_variable"));
		assertEquals(1, marker.getAttribute("skip_count"));
		// The default of false means the attribute must have been written as true.
		assertTrue(marker.getAttribute("BREAKPOINT_ENABLED", false));
	}

	@Test
	void configuringOnADataLineOffersAllParagraphs() throws Exception {
		runWithDialog(new RulerConfigureBPaction(editor, rulerAt(editor, "000012")), dialog -> {
			// The paragraphs page is fetched by name. Finishing on a data line (000012) without
			// touching the page yields one unconditional marker with sub_type 1 and all_sections
			// true.
			IWizardPage paragraphs = dialog.getCurrentPage().getWizard().getPage(ParagraphsBreakpointPage.PAGE_NAME);
			dialog.showPage(paragraphs);
			assertTrue(dialog.getCurrentPage().getWizard().performFinish());
		});
		IMarker marker = onlyMarker("com.ca.intertest.breakpoint.unconditional");
		assertEquals(1, marker.getAttribute("sub_type"));
		assertEquals(true, marker.getAttribute("all_sections"));
	}

	@Test
	void doubleClickInTheBreakpointViewJumpsToTheStatement() throws Exception {
		RulerBreakpointAction statement = new RulerBreakpointAction(editor, rulerAt(editor, "000041"));
		statement.update();
		statement.run();
		IViewPart view = editor.getSite().getPage().showView("com.ca.intertest.ui.views.breakpoint");
		PositioninFileAction position = new PositioninFileAction();
		position.init(view);
		StructuredSelection selection = new StructuredSelection(onlyMarker("com.ca.intertest.breakpoint.unconditional"));
		// DoubleClickEvent needs a viewer as its source. A throwaway TableViewer on the editor's
		// shell serves, and its table is disposed after the call so it does not stay on that
		// shell.
		TableViewer source = new TableViewer(editor.getSite().getShell());
		position.doubleClick(new DoubleClickEvent(source, selection));
		source.getTable().dispose();
		ITextSelection shown = (ITextSelection) editor.getSelectionProvider().getSelection();
		assertEquals("MOVE 'ACME TRADING LTD' TO WS-CUST-NAME", shown.getText().trim());
	}
}
