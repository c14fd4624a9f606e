/*
 * Integration tests that drive one debug session from start to end. A one-time setup builds a
 * workspace project bound to a server run by StandInProcess, imports the CUSTINQ listing with
 * monitoring and statement trace on, launches the session and waits for its first break. Every
 * test works on the same static session, and JUnit runs them in method-name order. Each step()
 * moves the program forward, so later tests see the state earlier ones left, including storage
 * edits. Helpers poll with a 20-second limit, use syncExec for workbench work, and check that the
 * trace pointer names the record of the current break.
 */
package com.ca.intertest.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.intertest.IntertestPlugin;
import com.ca.intertest.StandInProcess;
import com.ca.intertest.common.IT_TreeItem;
import com.ca.intertest.common.LoadListing;
import com.ca.intertest.common.Member;
import com.ca.intertest.common.ResourceProperty;
import com.ca.intertest.common.TreeObject;
import com.ca.intertest.common.TreeType;
import com.ca.intertest.common.Variable;
import com.ca.intertest.common.XMLTraceUtils;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.DebugCICSSessionSetup;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.server.FileConnection;
import com.ca.intertest.server.FileServer;
import com.ca.intertest.tools.BacktraceLogMessage.TraceLogRecord;
import com.ca.intertest.tools.MemberInfo;
import com.ca.intertest.tools.ProtsymMessage;
import com.ca.intertest.ui.actions.LoadTraceDataAction;
import com.ca.intertest.ui.actions.StepBackAction;
import com.ca.intertest.ui.actions.StepDebugAction;
import com.ca.intertest.ui.actions.StepNextAction;
import com.ca.intertest.ui.lister.ListerEditor;
import com.ca.intertest.ui.views.backtrace.BacktracePage;
import com.ca.intertest.ui.views.backtrace.BacktracePageBook;
import com.ca.intertest.ui.views.data.KeepData;
import com.ca.intertest.ui.views.data.RegisterData;
import com.ca.intertest.ui.views.debugtree.DebugTreeView;
import com.ca.intertest.wizards.ChannelData;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Data, storage and the statement trace (issue 16), on a CICS session of CUSTINQ stopped on the
 * stand-in. The tests share the session and run in name order along the program.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class DataTraceJobsTest {

	private static StandInProcess standin;
	private static IProject project;
	private static debugSession session;
	/**
	 * A bare action with no behaviour, passed as the IAction that the UI actions' selectionChanged
	 * and run take; job3 checks its enabled flag after StepNextAction.selectionChanged, and in
	 * job2's second test a local variable of the same name hides it.
	 */
	private static final Action action = new Action() {
	};

	@BeforeAll
	static void sessionAtBreak() throws Exception {
		standin = new StandInProcess();
		String name = "J16DATA" + standin.port;	// a saved server list may hold an older one //$NON-NLS-1$
		FileServer server = standin.defineServer(name);	// signed on already, as after the logon dialog
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("J16DATA"); //$NON-NLS-1$
		if (project.exists())	// left by an aborted run
			project.delete(true, true, null);
		IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription("J16DATA"); //$NON-NLS-1$
		description.setNatureIds(new String[] { "com.ca.intertest.natures.intertest", "com.ca.intertest.natures.cics" }); //$NON-NLS-1$ //$NON-NLS-2$
		project.create(description, null);
		project.open(null);
		// The project type, server UUID, a generated uid and the applid are saved before the debug
		// session is created from the project.
		ResourceProperty store = ResourceProperty.getStore(project);
		store.setValue("PROJECT_TYPE", "CICS"); //$NON-NLS-1$ //$NON-NLS-2$
		store.setValue("com.ca.intertest.server", server.getUUIDString()); //$NON-NLS-1$
		store.setValue("uid", IntertestPlugin.generateUID()); //$NON-NLS-1$
		store.setValue("com.ca.intertest.applid", "CICSTS61"); //$NON-NLS-1$ //$NON-NLS-2$
		store.save();
		session = Debug.getInstance().addDebugSession(project);
		// import CUSTINQ monitored, as the import page does
		FileConnection connection = new FileConnection(server);
		connection.connect(true);
		// The message at index 1 of the reply to the member request for STANDIN.PROTSYM is cast to
		// ProtsymMessage; any other message type makes the whole class fail in setup.
		ProtsymMessage protsym = (ProtsymMessage) connection.getMembers("STANDIN.PROTSYM").getMessage(1); //$NON-NLS-1$
		for (MemberInfo info : protsym.getMembers()) {
			Member member = new Member(protsym, info);
			// Only CUSTINQ is flagged for monitoring and trace and has its listing loaded; if no
			// member matches, nothing is loaded.
			if (member.getName().equals("CUSTINQ")) { //$NON-NLS-1$
				member.setMonitor(true);
				member.setStatementTrace(true);
				// run() is called directly on this thread rather than being scheduled.
				new LoadListing(connection, member, session, null).run();
			}
		}
		session.setDefaultStatementTraceForAutomaticallyAddedPrograms(true);	// the project wizard's default
		// join only waits for the launch future; the break may come later, so it is polled for
		// next.
		new DebugCICSSessionSetup(session).launch().join();
		waitFor(() -> session.isAtBreakpoint());
		waitForTrace();
	}

	@AfterAll
	static void stop() throws Exception {
		standin.close();
		project.delete(true, true, null);
	}

	/**
	 * Polls every 50 ms for up to 20000 ms; the assert tests the condition once more, so a timeout
	 * shows up as an assertion failure, and a condition that turns true right at the deadline
	 * still passes.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end;)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	private static StructuredSelection selection() {
		return new StructuredSelection(new IT_TreeItem(session, TreeType.SESSION, null));
	}

	/** Steps once and waits for the next break. */
	private static void step() throws Exception {
		// The statement is captured before stepping, and the wait needs both a break and a
		// different statement, so the old break is not taken for the new one; a step at statement
		// 12 waits until the break reports some other number, and a step that lands on the same
		// statement would time out.
		int statement = session.getTalker().getBreakmessage().getStatement();
		StepDebugAction stepAction = new StepDebugAction();
		// The action needs its selection before run, as the real view supplies one.
		stepAction.selectionChanged(action, selection());
		stepAction.run(action);
		waitFor(() -> session.isAtBreakpoint() && session.getTalker().getBreakmessage().getStatement() != statement);
		waitForTrace();
	}

	/** The trace is read after the break (a user is slower): it ends at the stop. */
	private static void waitForTrace() throws InterruptedException {
		Display.getDefault().syncExec(() -> {
		});	// the break's events queued on the UI thread have run
		// The pointer is 1-based and must lie within the log, and the record it names must start
		// at the break's statement; with 5 records and a pointer of 5, the record at index 4 must
		// hold the break's statement.
		waitFor(() -> session.getCurrentIP() > 0 && session.getCurrentIP() <= session.getTracelog().size()
				&& session.getTracelog().get(session.getCurrentIP() - 1).firstStatement == session.getTalker().getBreakmessage().getStatement());
	}

	/** The host stopped at the trace record (1-based) the pointer names. */
	private static boolean atRecord(int ip) {
		// ip must lie between 1 and the log size, because get(ip - 1) is not range-checked here as
		// it is in waitForTrace.
		return session.isAtBreakpoint()
				&& session.getTalker().getBreakmessage().getStatement() == session.getTracelog().get(ip - 1).firstStatement;
	}

	private static Variable register(int number) throws Exception {
		// A fresh RegisterData is loaded from the current break message on each call, so it shows
		// values as of the latest break; element 0 is the register group, and child index number
		// is the register wanted.
		RegisterData registers = new RegisterData(session);
		registers.load(session.getTalker().getBreakmessage(), null);
		TreeObject regs = (TreeObject) registers.getElements(session)[0];
		return (Variable) regs.getChildren()[number];
	}

	private static ListerEditor openEditor() {
		// The one-element array carries the editor out of the UI-thread lambda.
		ListerEditor[] editor = new ListerEditor[1];
		Display.getDefault().syncExec(() -> {
			try {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				// Closing all editors without saving means each test holds only the listing editor
				// it opens.
				page.closeAllEditors(false);
				editor[0] = (ListerEditor) IDE.openEditor(page, project.getFile("CUSTINQ.intertest"), "com.ca.intertest.ui.lister"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (Exception e) {
				// The lambda cannot throw checked exceptions, so they are wrapped.
				throw new IllegalStateException(e);
			}
		});
		return editor[0];
	}

	@Test
	void job1_channelsOfTheTaskListTheirContainers() throws Exception {
		step();	// past EXEC CICS PUT CONTAINER
		ListerEditor editor = openEditor();
		// The channel query for the task is expected to return CUSTCHAN first, with REQUEST as its
		// first container.
		Object[] channels = new ChannelData(project.getFile("CUSTINQ.intertest"), editor).sendChannelMemoryMessage(); //$NON-NLS-1$
		assertEquals("CUSTCHAN", ((TreeObject) channels[0]).getName()); //$NON-NLS-1$
		assertEquals("REQUEST", ((TreeObject) channels[0]).getChildren()[0].getName()); //$NON-NLS-1$
		Display.getDefault().syncExec(() -> editor.getSite().getPage().closeEditor(editor, false));
	}

	@Test
	void job2_aRegisterChangedInPlaceIsInTheHostStorageAtTheNextBreak() throws Exception {
		// The update password must be set before a storage edit.
		session.setMemoryUpdatePassword(StandInProcess.PASSWORD);
		register(2).updateHexValue(session, "XYZ"); // not hex: refused, nothing sent //$NON-NLS-1$
		// Reloading register index 2 shows that the refused edit left it at zero.
		assertEquals("0000000000000000", register(2).getHexValue()); //$NON-NLS-1$
		register(2).updateHexValue(session, "00000000000000AB"); //$NON-NLS-1$
		step();
		// The new value shows only after stepping, when the registers are reloaded from the new
		// break message.
		assertEquals("00000000000000AB", register(2).getHexValue()); //$NON-NLS-1$
	}

	@Test
	void job2_dataItemsKeptAtTheBreaksShowTheirValuesAndAnEditIsInTheHostStorage() throws Exception {
		ListerEditor editor = openEditor();
		KeepData keep = new KeepData(session);
		keep.load(session.getTalker().getBreakmessage(), editor);	// GET CONTAINER ... INTO(WS-REQUEST)
		step();
		keep.load(session.getTalker().getBreakmessage(), editor);	// MOVE ... TO WS-CUST-NAME
		// Element 0 is a group whose children 0 and 1 are its first two items; element 1 is
		// WS-RESP.
		TreeObject request = (TreeObject) keep.getElements(session)[0];
		Variable action = (Variable) request.getChildren()[1];
		assertEquals("C00042", ((Variable) request.getChildren()[0]).getDisplayValue()); //$NON-NLS-1$
		assertEquals("0", ((Variable) keep.getElements(session)[1]).getDisplayValue());	// WS-RESP //$NON-NLS-1$
		session.setMemoryUpdatePassword(StandInProcess.PASSWORD);	// asked again after each break
		action.updateValue(session, "UPD"); //$NON-NLS-1$
		step();
		keep.load(session.getTalker().getBreakmessage(), editor);
		// The display shows the three typed characters followed by a blank, so the edited item is
		// four characters wide.
		assertEquals("UPD ", action.getDisplayValue()); //$NON-NLS-1$
		Display.getDefault().syncExec(() -> editor.getSite().getPage().closeEditor(editor, false));
	}

	@Test
	void job3_stepBackAndStepNextMoveOneTraceRecordPerClick() throws Exception {
		step();
		// At a live break the pointer names the last record, so it equals the log size; more than
		// 2 records are needed so that two steps back stay at 1 or above.
		int live = session.getCurrentIP();
		assertTrue(live > 2);
		assertEquals(session.getTracelog().size(), live);
		StepBackAction back = new StepBackAction();
		for (int i = 0; i < 2; i++) {
			back.selectionChanged(action, selection());
			back.run(action);
			// With live 7 the pointer should read 6 after the first click and 5 after the second;
			// one StepNext then expects 6, that is live - 1.
			int expected = live - 1 - i;
			waitFor(() -> session.getCurrentIP() == expected && atRecord(expected));
			waitForTrace();
		}
		StepNextAction next = new StepNextAction();
		next.selectionChanged(action, selection());
		// StepNext must report itself enabled while the pointer is two records behind the live
		// end.
		assertTrue(action.isEnabled());
		next.run(action);
		waitFor(() -> atRecord(live - 1));
		assertEquals(live - 1, session.getCurrentIP());
	}

	@Test
	void job4_aSavedTraceLoadsBackAndTheLoadActionKeepsTheViewerInitSet() throws Exception {
		File file = new File(project.getLocation().toFile(), "run1.trace"); //$NON-NLS-1$
		XMLTraceUtils.saveTraceData(file, session);
		int records = session.getTracelog().size();
		// A round trip through the same file returns the program name and keeps the record count.
		assertEquals("CUSTINQ", XMLTraceUtils.loadTraceData(file.toString(), session)); //$NON-NLS-1$
		assertEquals(records, session.getTracelog().size());

		LoadTraceDataAction load = new LoadTraceDataAction();
		DebugTreeView[] view = new DebugTreeView[1];
		Display.getDefault().syncExec(() -> {
			try {
				view[0] = (DebugTreeView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
						.showView("com.ca.intertest.ui.views.debug"); //$NON-NLS-1$
				load.init(view[0]);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertNotNull(load.getViewer());
		// After init the action must hold the debug view's own tree viewer.
		assertSame(view[0].getTreeViewer(), load.getViewer());
	}

	@Test
	void job4_aTraceFileThatCannotBeReadOrWrittenIsReportedAndTheSessionTraceKept() throws Exception {
		int records = session.getTracelog().size();
		File bad = new File(project.getLocation().toFile(), "bad.trace"); //$NON-NLS-1$
		// The second record's Statement is not a number, so the file cannot be loaded.
		Files.writeString(bad.toPath(), "<Records><Order id=\"1\"><ProgramName>CUSTINQ</ProgramName><Statement>12</Statement></Order>" //$NON-NLS-1$
				+ "<Order id=\"2\"><ProgramName>CUSTINQ</ProgramName><Statement>x</Statement></Order></Records>"); //$NON-NLS-1$
		// The load runs off the test thread, so that thread stays free to find and close the error
		// dialog that the failure opens.
		CompletableFuture<String> load = CompletableFuture.supplyAsync(() -> XMLTraceUtils.loadTraceData(bad.toString(), session));
		closeErrorDialog();
		// A failed load returns null and leaves the session's trace log at its old size.
		assertNull(load.get());
		assertEquals(records, session.getTracelog().size());
		// The target lies under a file rather than a folder, so the write fails; save.get rethrows
		// anything the save threw, so the failure must be reported by the dialog alone.
		CompletableFuture<Void> save = CompletableFuture.runAsync(() -> XMLTraceUtils.saveTraceData(new File(bad, "run2.trace"), session)); // not a folder //$NON-NLS-1$
		closeErrorDialog();
		save.get();
	}

	private static void closeErrorDialog() throws InterruptedException {
		boolean[] closed = new boolean[1];
		// Each poll scans the shells on the UI thread and ends once an ErrorDialog's close returns
		// true; the flag sits in an array so the inner lambda can set it.
		waitFor(() -> {
			Display.getDefault().syncExec(() -> {
				for (Shell shell : Display.getDefault().getShells())
					if (shell.getData() instanceof ErrorDialog)
						closed[0] = ((ErrorDialog) shell.getData()).close();
			});
			return closed[0];
		});
	}

	@Test
	void job5_aTraceRowClickMovesTheListingToItsLineWhileAnotherProjectsPageListensToo() throws Exception {
		IProject other = ResourcesPlugin.getWorkspace().getRoot().getProject("J24OTHER"); //$NON-NLS-1$
		other.delete(true, true, null);	// left by an aborted run
		IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription("J24OTHER"); //$NON-NLS-1$
		description.setNatureIds(new String[] { "com.ca.intertest.natures.intertest" }); //$NON-NLS-1$
		other.create(description, null);
		other.open(null);
		// A second session on another project gives a second backtrace page that also reacts to
		// the click.
		Debug.getInstance().addDebugSession(other);
		IFile otherListing = other.getFile("OTHERPGM.intertest"); //$NON-NLS-1$
		// The copied listing lets the other project open a lister editor of its own.
		project.getFile("CUSTINQ.intertest").copy(otherListing.getFullPath(), true, null); //$NON-NLS-1$
		List<IStatus> errors = new ArrayList<IStatus>();
		// Any ERROR status logged while the test runs is collected, and the test fails if there is
		// any.
		ILogListener log = (status, plugin) -> {
			if (status.getSeverity() == IStatus.ERROR)
				errors.add(status);
		};
		Platform.addLogListener(log);
		int[] line = new int[2];	// the row's listing line, the editor's
		ListerEditor[] editor = new ListerEditor[1];
		Display.getDefault().syncExec(() -> {
			try {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				BacktracePageBook book = (BacktracePageBook) page.showView("com.ca.intertest.ui.views.backtrace"); //$NON-NLS-1$
				// openEditor's own syncExec runs at once here because this code is already on the
				// UI thread.
				editor[0] = openEditor();
				IDE.openEditor(page, otherListing, "com.ca.intertest.ui.lister"); //$NON-NLS-1$
				page.activate(editor[0]);
				TableViewer viewer = ((BacktracePage) book.getCurrentPage()).getViewer();
				viewer.setSelection(new StructuredSelection(viewer.getElementAt(0)), true);
				line[0] = ((TraceLogRecord) viewer.getElementAt(0)).linenumber - 1;
				page.activate(book);	// a click on the first row: the view is activated with that selection
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// The editor's selection is read on the UI thread each poll, until its start line equals
		// the row's.
		waitFor(() -> {
			Display.getDefault().syncExec(() -> line[1] = ((ITextSelection) editor[0].getSelectionProvider().getSelection()).getStartLine());
			return line[0] == line[1];
		});
		// The listener and the extra project are removed before the assert, so a failing test
		// leaves neither behind.
		Platform.removeLogListener(log);
		other.delete(true, true, null);
		assertTrue(errors.isEmpty(), errors.toString());
	}
}
