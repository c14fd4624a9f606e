package com.ca.intertest.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.intertest.StandInProcess;
import com.ca.intertest.common.IT_TreeItem;
import com.ca.intertest.common.TreeObject;
import com.ca.intertest.common.TreeType;
import com.ca.intertest.common.Variable;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.DebugTalker;
import com.ca.intertest.debug.debugBatchSession;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.server.FileConnection;
import com.ca.intertest.server.FileServer;
import com.ca.intertest.server.ServerElement;
import com.ca.intertest.server.ServerList;
import com.ca.intertest.tools.ExecuteMessage;
import com.ca.intertest.ui.actions.AttentionDebugAction;
import com.ca.intertest.ui.actions.PositioninFileAction;
import com.ca.intertest.ui.actions.ResumeDebuggingAction;
import com.ca.intertest.ui.actions.RulerBreakpointAction;
import com.ca.intertest.ui.actions.StartDebugAction;
import com.ca.intertest.ui.actions.StepDebugAction;
import com.ca.intertest.ui.actions.StepReturnAction;
import com.ca.intertest.ui.lister.ListerEditor;
import com.ca.intertest.ui.views.calltrace.CalltracePage;
import com.ca.intertest.ui.views.data.RegisterData;
import com.ca.intertest.ui.views.debugtree.DebugTreeView;
import com.ca.intertest.wizards.BatchDebugDisconnectWizard;
import com.ca.intertest.wizards.IntertestWizardDialog;
import com.ca.intertest.wizards.SelectJobWizard;
import com.ca.intertest.wizards.SettingsWizardDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.net.ftp.FTPClient;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.PageBookView;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import eclipse.junit.ui.UIThread;

/** Issue 14: a batch debug session against the stand-in, as the workbench joins its parts. */
@UIThread
class BatchSessionJobsTest {

	private static StandInProcess standIn;
	private static FileServer server;

	/** The texts of the dialogs answered while a test ran. */
	private final List<String> answered = new ArrayList<>();
	/**
	 * Each session made by session() is kept here so endSessions can end it and delete its
	 * project, even after a failure.
	 */
	private final List<debugSession> sessions = new ArrayList<>();
	/**
	 * Cleared after each test to end the timer chain, which would otherwise keep closing dialogs
	 * during later work.
	 */
	private boolean answering;

	@BeforeAll
	static void startStandIn() throws Exception {
		standIn = new StandInProcess();
		server = standIn.defineServer("BATCHJOBS");
	}

	@AfterAll
	static void stopStandIn() {
		// Iterates over a copy because removal changes the list. Removes the servers these tests
		// define and the "SYS2:" servers a session picks up when it attaches to a job on another
		// system.
		for (ServerElement element : new ArrayList<>(ServerList.getInstance().getFileServers()))
			if (element.getName().startsWith("BATCHJOBS") || element.getName().startsWith("SYS2:"))
				ServerList.getInstance().removeServerElement(element);
		standIn.close();
	}

	/** Answers the logon prompts as the user would and notes and closes the other dialogs. */
	@BeforeEach
	void answerDialogs() {
		answering = true;
		Display display = Display.getCurrent();
		// The timer runs on the UI thread only while the event loop is spun, that is inside
		// waitFor or a dialog's own modal loop, and it checks every open shell each time.
		display.timerExec(100, new Runnable() {
			public void run() {
				if (!answering)
					return;
				for (Shell shell : display.getShells())
					answer(shell);
				// Reschedules itself, so the chain stops at the first run after answering is
				// cleared.
				display.timerExec(100, this);
			}
		});
	}

	@AfterEach
	void endSessions() throws Exception {
		answering = false;
		// false closes the editors without asking to save.
		page().closeAllEditors(false);
		for (debugSession session : sessions) {
			// A session still debugging is ended before its project is deleted.
			if (session.isDebugging())
				session.endSession();
			((IProject) session.getResource()).delete(true, true, null);
		}
	}

	private void answer(Shell shell) {
		// JFace windows store themselves as their shell's data, which is how the dialog class is
		// told apart here.
		Object dialog = shell.getData();
		// A logon prompt is found by its title. Its first two Text controls are filled as user and
		// password, in that order, and OK is pressed by sending a selection event to the button
		// with the OK label.
		if (shell.getText().startsWith("Logon to ")) {
			List<Control> texts = controls(shell, Text.class);
			((Text) texts.get(0)).setText(StandInProcess.USER);
			((Text) texts.get(1)).setText(StandInProcess.PASSWORD);
			for (Control button : controls(shell, Button.class))
				if (IDialogConstants.OK_LABEL.equals(((Button) button).getText()))
					button.notifyListeners(SWT.Selection, new Event());
		} else if (dialog instanceof SettingsWizardDialog) {
			// For the settings wizard only the current page's error message is recorded; the
			// missing-JCL test compares exactly this text.
			answered.add(((WizardDialog) dialog).getCurrentPage().getErrorMessage());
			((WizardDialog) dialog).close();
		} else if (dialog instanceof MessageDialog || dialog instanceof ErrorDialog) {
			// All label texts, each followed by a newline, so a test can look for a phrase with
			// contains.
			StringBuilder text = new StringBuilder();
			for (Control label : controls(shell, Label.class))
				text.append(((Label) label).getText()).append('\n');
			answered.add(text.toString());
			((Dialog) dialog).close();
		}
	}

	/**
	 * Depth-first and in child order, and the children of a matching control are not searched.
	 * Tests rely on this order when they take the first or second match.
	 */
	private static List<Control> controls(Control control, Class<? extends Control> type) {
		List<Control> found = new ArrayList<>();
		if (type.isInstance(control))
			found.add(control);
		else if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				found.addAll(controls(child, type));
		return found;
	}

	private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		Display display = Display.getCurrent();
		// A limit of thirty seconds; once it passes, the assertion fails and names what was
		// awaited.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			// readAndDispatch returns false when no event was waiting, and the short sleep then
			// keeps the loop from spinning at full speed.
			if (!display.readAndDispatch())
				Thread.sleep(10);
		}
	}

	/** A batch project of the server with the listings PAYCALC and TAXCALC, monitoring the given ones. */
	private debugBatchSession session(String name, FileServer host, String... monitored) throws Exception {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject(name);
		// A project left over from an aborted run is deleted first so create does not fail.
		if (project.exists())
			project.delete(true, true, null);
		IProjectDescription description = workspace.newProjectDescription(name);
		description.setNatureIds(new String[] { "com.ca.intertest.natures.intertest", "com.ca.intertest.natures.batch" });
		project.create(description, null);
		project.open(null);
		debugBatchSession session = (debugBatchSession) Debug.getInstance().addDebugSession(project);
		sessions.add(session);
		session.setServer(host);
		StandInProcess.signOn(host);			// the user logged on before
		new FileConnection(host).connect(true);
		for (String program : new String[] { "PAYCALC", "TAXCALC" })
			session.refreshFile(program, "STANDIN.PROTSYM", List.of(monitored).contains(program), false, false, 0, 0);
		// The JCL member to submit, the settings wizard on start, and the end-of-job notice that
		// the first test waits for.
		session.getStore().setValue("settingsConvertDSN", "DEVUSER.JCL(PAYJOB)");
		session.getStore().setValue("settingsShowWizard", true);
		session.getStore().setValue("settingsNotifyEOJ", "true");
		session.getStore().save();
		return session;
	}

	/** Runs a debug view action on the session (or a program of it) as a click on its item in the debug tree would. */
	private static void run(IViewActionDelegate delegate, debugSession session, debugFile... program) throws Exception {
		// Showing the view makes sure it exists; the wait refreshes its viewer until the session's
		// root item appears.
		DebugTreeView view = (DebugTreeView) page().showView("com.ca.intertest.ui.views.debug");
		Object[] item = new Object[1];
		waitFor(() -> {
			view.getTreeViewer().refresh();
			for (TreeItem root : view.getTreeViewer().getTree().getItems())
				if (root.getData() instanceof IT_TreeItem && ((IT_TreeItem) root.getData()).getObj() == session)
					item[0] = root.getData();
			return item[0] != null;
		}, "the session in the debug tree");
		// A plain Action takes the place of the workbench's action proxy: selectionChanged sets
		// its enabled state, which is asserted before run.
		Action action = new Action() {
		};
		delegate.init(view);
		// With a program given, a FILE item is built under the session's root item, as the tree
		// shows a program node.
		delegate.selectionChanged(action, new StructuredSelection(program.length == 0 ? item[0]
				: new IT_TreeItem(program[0], TreeType.FILE, (IT_TreeItem) item[0])));
		assertTrue(action.isEnabled(), delegate.getClass().getSimpleName() + " is enabled");
		delegate.run(action);
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private static int statement(debugSession session) {
		// -1 when not at a break, so callers can wait for a positive statement.
		return session.isAtBreakpoint() ? session.getTalker().getBreakmessage().getStatement() : -1;
	}

	/** Waits, as a user does, for the break to show in the listing (its pointer) and gives its statement. */
	private static int shown(debugSession session, ListerEditor lister) throws InterruptedException {
		// The break check sits in the loop condition, so the wait ends only when the session is at
		// a break and the listing holds a pointer annotation.
		waitFor(() -> {
			Iterator<?> it = lister.getDocumentProvider().getAnnotationModel(lister.getEditorInput()).getAnnotationIterator();
			while (statement(session) > 0 && it.hasNext())
				if (ListerEditor.POINTER.equals(((Annotation) it.next()).getType()))
					return true;
			return false;
		}, "the break in the listing");
		// Read after the pointer appears, so the statement returned is the break the listing
		// shows.
		return statement(session);
	}

	private static void started(debugSession session) throws Exception {
		// Statement 25 is PAYCALC's first stop in these tests; the lister must also be the active
		// editor before shown can read it.
		waitFor(() -> statement(session) == 25 && page().getActiveEditor() instanceof ListerEditor, "the first statement of PAYCALC");
		shown(session, (ListerEditor) page().getActiveEditor());	// a user clicks once the stop is shown
		Job job = session.getInitializationJob();
		// The submit runs as a job, and later actions wait for it to finish; a null job counts as
		// finished.
		waitFor(() -> job == null || job.getState() == Job.NONE, "the end of the submit");
	}

	/**
	 * Opened without blocking so the test can work the wizard's controls itself; the caller has to
	 * close the dialog.
	 */
	private static IntertestWizardDialog open(IWizard wizard) {
		IntertestWizardDialog dialog = new IntertestWizardDialog(page().getWorkbenchWindow().getShell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	private static void select(Combo combo, String item) {
		// Combo.select sends no event in SWT, so the Selection event is sent by hand for the
		// wizard's listeners to react.
		combo.select(combo.indexOf(item));
		combo.notifyListeners(SWT.Selection, new Event());
	}

	/** JES: a job whose step runs PAYCALC, which then waits for a debugger. */
	private static void submit(StandInProcess host, String job, String cards) throws Exception {
		// SITE FILETYPE=JES makes the stored file be submitted as a job rather than kept as a data
		// set.
		FTPClient ftp = new FTPClient();
		ftp.connect("localhost", host.ftpPort);
		ftp.login(StandInProcess.USER, StandInProcess.PASSWORD);
		ftp.enterLocalPassiveMode();
		ftp.sendSiteCommand("FILETYPE=JES");
		// cards are inserted between the JOB card and the step, such as a JOBPARM card.
		String jcl = "//" + job + " JOB (ACCT),'PAY',CLASS=A\n" + cards + "//STEP1    EXEC PGM=PAYCALC\n";
		assertTrue(ftp.storeFile(job + ".JCL", new ByteArrayInputStream(jcl.getBytes(StandardCharsets.US_ASCII))));
		ftp.disconnect();
	}

	/** Select Job: the queue of the server, the job and the session, Finish. */
	private static void attach(debugSession session, String serverName, String job) {
		SelectJobWizard wizard = new SelectJobWizard();
		IntertestWizardDialog dialog = open(wizard);
		try {
			// Combos in tree order: the first chooses the server, the second the session.
			List<Control> combos = controls(dialog.getShell(), Combo.class);
			select((Combo) combos.get(0), serverName);
			Table table = (Table) controls(dialog.getShell(), Table.class).get(0);
			for (int i = 0; i < table.getItemCount(); i++)
				if (table.getItem(i).getText(0).trim().equals(job))
					table.select(i);
			// Table.select sends no event either. If no row matches, nothing is selected and
			// canFinish is expected to fail.
			table.notifyListeners(SWT.Selection, new Event());
			select((Combo) combos.get(1), session.getName());
			assertTrue(wizard.canFinish());
			assertTrue(wizard.performFinish());
		} finally {
			// Closed in finally so a failed assertion does not leave the dialog open for later
			// tests.
			dialog.close();
		}
	}

	@Test
	void submittedJobStopsAtItsFirstStatementStepsAndRunsToTheEnd() throws Exception {
		debugBatchSession session = session("BSJ_SUBMIT", server, "PAYCALC", "TAXCALC");
		run(new StartDebugAction(), session);
		started(session);
		IEditorPart lister = page().getActiveEditor();
		// The start opens the listing of the first program reached as the active editor.
		assertEquals("PAYCALC.intertest", lister.getEditorInput().getName());

		run(new StepDebugAction(), session);
		// One step moves from the first stop at 25 to 26.
		waitFor(() -> statement(session) == 26, "the step");
		run(new ResumeDebuggingAction(), session);
		waitFor(() -> !session.isDebugging(), "the end of the job");
		// notify at the end of the job
		waitFor(() -> answered.stream().anyMatch(text -> text.contains("The task ended. Return code: 0")), "the end of job notice");
	}

	/** Issue 20: breakpoints set on the ruler before the start stop the job in turn; one removed at a break is run past. */
	@Test
	void breakpointsSetBeforeTheStartStopTheJobUntilOneIsRemoved() throws Exception {
		debugBatchSession session = session("BSJ_BREAKS", server, "PAYCALC");
		ListerEditor lister = (ListerEditor) IDE.openEditor(page(), (IFile) session.getFile("PAYCALC").getResource(), "com.ca.intertest.ui.lister");
		// rulerAt is shared with BreakpointJobsTest and finds the ruler line of the given LineID.
		RulerBreakpointAction first = new RulerBreakpointAction(lister, BreakpointJobsTest.rulerAt(lister, "000032"));
		RulerBreakpointAction second = new RulerBreakpointAction(lister, BreakpointJobsTest.rulerAt(lister, "000041"));
		for (RulerBreakpointAction action : List.of(first, second)) {
			// update runs before run so the action knows whether the line already has a
			// breakpoint, making run toggle it; the later update and run on first remove its
			// breakpoint.
			action.update();
			action.run();
		}
		run(new StartDebugAction(), session);
		assertEquals(25, shown(session, lister));
		// Each resume runs on to the next breakpoint in turn: 32, then 41.
		for (int stop : new int[] { 32, 41 }) {
			run(new ResumeDebuggingAction(), session);
			assertEquals(stop, shown(session, lister));
		}
		first.update();
		first.run();
		run(new ResumeDebuggingAction(), session);
		// the next employee's pay: the removed breakpoint is run past
		assertEquals(41, shown(session, lister));
	}

	@Test
	void stepIntoACallStopsInTheCalledProgramAndTheCallTraceGoesToTheCall() throws Exception {
		debugBatchSession session = session("BSJ_CALL", server, "PAYCALC", "TAXCALC");
		ListerEditor payroll = (ListerEditor) IDE.openEditor(page(), (IFile) session.getFile("PAYCALC").getResource(), "com.ca.intertest.ui.lister");
		RulerBreakpointAction onCall = new RulerBreakpointAction(payroll, BreakpointJobsTest.rulerAt(payroll, "000039"));	// CALL 'TAXCALC'
		onCall.update();
		onCall.run();
		run(new StartDebugAction(), session);
		assertEquals(25, shown(session, payroll));
		run(new ResumeDebuggingAction(), session);
		assertEquals(39, shown(session, payroll));
		run(new StepDebugAction(), session);
		// Statement 25 alone could also be PAYCALC's first stop, so the break type is checked too
		// and the program just after.
		waitFor(() -> statement(session) == 25 && session.getTalker().getBreakType() == 0, "the step's stop in TAXCALC");
		assertEquals("TAXCALC", session.getTalker().getBreakmessage().getProgram().trim());
		RegisterData registers = new RegisterData(session);
		registers.load(session.getTalker().getBreakmessage(), null);
		assertEquals("0000000000000019", ((Variable) ((TreeObject) registers.getElements(session)[0]).getChildren()[0]).getHexValue());

		IViewPart view = page().showView("com.ca.intertest.ui.views.calltrace");
		// The call trace view is a page book; its current page holds the table of calls.
		CalltracePage trace = (CalltracePage) ((PageBookView) view).getCurrentPage();
		waitFor(() -> trace.getViewer().getTable().getItemCount() == 1, "the call in the call trace");
		// The row names the calling program and the LineID of its CALL.
		assertEquals("PAYCALC 000039", trace.getViewer().getTable().getItem(0).getText(0) + " " + trace.getViewer().getTable().getItem(0).getText(1));
		PositioninFileAction position = new PositioninFileAction();		// Go to Source
		position.init(view);
		// Go to Source opens PAYCALC and selects the text of the CALL statement.
		position.doubleClick(new DoubleClickEvent(trace.getViewer(), new StructuredSelection(trace.getViewer().getElementAt(0))));
		ListerEditor lister = (ListerEditor) page().getActiveEditor();
		assertEquals("PAYCALC.intertest", lister.getEditorInput().getName());
		assertEquals("CALL 'TAXCALC' USING WS-GROSS WS-TAX", ((ITextSelection) lister.getSelectionProvider().getSelection()).getText().trim());

		// Step return is run from TAXCALC's file item and stops at 40, back in PAYCALC after the
		// CALL at 39.
		run(new StepReturnAction(), session, session.getFile("TAXCALC"));
		waitFor(() -> statement(session) == 40, "the return to PAYCALC");
		assertEquals("PAYCALC", session.getTalker().getBreakmessage().getProgram().trim());
	}

	@Test
	void startWithoutAJclDataSetForcesTheSettings() throws Exception {
		debugBatchSession session = session("BSJ_NOJCL", server, "PAYCALC");
		// With no JCL data set the start shows the settings wizard with an error instead of
		// submitting; answer() records that error and closes it.
		session.getStore().setValue("settingsConvertDSN", "");
		run(new StartDebugAction(), session);
		// Exactly one dialog may appear, so any other prompt fails this check.
		assertEquals(List.of("Enter the JCL data set of the job."), answered);
		assertFalse(session.isDebugging());
	}

	@Test
	void attachesToAJobWaitingOnAnotherSystemOfTheSysplex() throws Exception {
		debugBatchSession session = session("BSJ_ATTACH", server, "PAYCALC", "TAXCALC");
		// JOBPARM SYSAFF=SYS2 routes the job to another system, and attaching has to move the
		// session to that system's server.
		submit(standIn, "BSJATT", "/*JOBPARM SYSAFF=SYS2\n");
		attach(session, server.getName(), "BSJATT");
		waitFor(() -> statement(session) == 25, "the first statement of the attached job");
		// the session now talks to the server of that system, found through BlsEnq
		ServerElement sys2 = session.getServer();
		assertEquals("SYS2:" + standIn.port, sys2.getName());
		assertEquals("127.0.0.2", sys2.getHostname());
		assertEquals("HTTP", sys2.getProtocol());
	}

	@Test
	void interruptStopsTheRunningJobAtItsNextStatement() throws Exception {
		try (StandInProcess paced = new StandInProcess("batch.pace=300")) {
			FileServer slow = paced.defineServer("BATCHJOBS_PACED");
			debugBatchSession session = session("BSJ_INTERRUPT", slow, "TAXCALC");
			submit(paced, "BSJINT", "");
			attach(session, slow.getName(), "BSJINT");
			// PAYCALC is not monitored: the job runs on until TAXCALC unless interrupted
			run(new AttentionDebugAction(), session);
			waitFor(() -> statement(session) > 0, "the interrupted job");
			assertEquals("PAYCALC", session.getTalker().getBreakmessage().getProgram().trim());
			assertEquals("Attention", session.getTalker().getBreakmessage().getText());
			waitFor(() -> page().getActiveEditor() instanceof ListerEditor, "the listing");	// the stop is shown in PAYCALC's listing
			assertEquals(statement(session), shown(session, (ListerEditor) page().getActiveEditor()));
			assertEquals("PAYCALC.intertest", page().getActiveEditor().getEditorInput().getName());
			session.endSession();
		}
	}

	/** Issue 38: a connection lost at a break ends the session with a notice; a step sent after it is dropped. */
	@Test
	void connectionLostAtABreakSuspendsTheSessionAndALateStepIsDropped() throws Exception {
		try (StandInProcess lost = new StandInProcess()) {
			debugBatchSession session = session("BSJ_LOST", lost.defineServer("BATCHJOBS_LOST"), "PAYCALC");
			run(new StartDebugAction(), session);
			started(session);
			DebugTalker talker = session.getTalker();
			lost.close();
			waitFor(() -> !session.isDebugging(), "the end of the session with its connection");
			waitFor(() -> answered.stream().anyMatch(text -> text.contains("The connection to the debug server has ended.")), "the notice");
			ExecuteMessage step = new ExecuteMessage();	// a step clicked as the connection went
			step.setMessageID((short) 12);
			// Sent on the talker held from before the loss; the test passes when this returns
			// without throwing.
			talker.processExecute(step);
		}
	}

	@Test
	void disconnectWizardLetsTheJobRunOnOrAbendsIt() throws Exception {
		debugBatchSession session = session("BSJ_END", server, "PAYCALC", "TAXCALC");
		// Option 0 and option 1 select the first or second radio; each round starts a fresh run on
		// the same session.
		for (int option = 0; option < 2; option++) {
			run(new StartDebugAction(), session);
			started(session);
			BatchDebugDisconnectWizard wizard = new BatchDebugDisconnectWizard(session);
			IntertestWizardDialog dialog = open(wizard);
			try {
				List<Control> radios = controls(dialog.getShell(), Button.class);
				// Only radio buttons are kept, in tree order.
				radios.removeIf(button -> (button.getStyle() & SWT.RADIO) == 0);
				// abend the job, or let it run to completion (only at a break)
				assertTrue(radios.get(1).isEnabled());
				((Button) radios.get(option)).setSelection(true);
				assertTrue(wizard.performFinish());
			} finally {
				dialog.close();
			}
			// Either way the session stops debugging and drops its talker.
			assertFalse(session.isDebugging());
			assertEquals(null, session.getTalker());
		}
	}
}
