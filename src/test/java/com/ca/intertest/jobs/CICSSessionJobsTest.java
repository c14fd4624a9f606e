/*
 * Runs whole CICS debug sessions against a StandInProcess host: start, breaks at given statements,
 * stepping, resuming, ruler breakpoints, stopping through the disconnect wizard, NEWCOPY, choosing
 * a changed listing, composite modules and refused sign-on. One host process and one signed-on
 * FileServer serve the whole class. project() gives each test a fresh session and CUSTINQ file,
 * and endAndDelete ends any stopped task and removes the project. Tests run off the UI thread: ui
 * runs work synchronously on the display and rethrows its failures, async posts work that opens
 * modal dialogs, and the await helpers poll for up to 30 seconds.
 */
package com.ca.intertest.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.intertest.IntertestPlugin;
import com.ca.intertest.StandInProcess;
import com.ca.intertest.common.DummyListing;
import com.ca.intertest.common.IT_TreeItem;
import com.ca.intertest.common.Member;
import com.ca.intertest.common.Messages;
import com.ca.intertest.common.ResourceProperty;
import com.ca.intertest.common.TreeType;
import com.ca.intertest.debug.BreakpointMarkerAttributes;
import com.ca.intertest.debug.BreakpointMessageFactory;
import com.ca.intertest.debug.CVMI;
import com.ca.intertest.debug.CVMO;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.DebugCICSSessionSetup;
import com.ca.intertest.debug.DebugTalker;
import com.ca.intertest.debug.InitMessage;
import com.ca.intertest.debug.MonitorMessage;
import com.ca.intertest.debug.SignonMessage;
import com.ca.intertest.debug.UnconditionalBreakpointMessage;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.server.CICSConnection;
import com.ca.intertest.server.FileServer;
import com.ca.intertest.tools.BreakMessage;
import com.ca.intertest.tools.EndTaskMessage;
import com.ca.intertest.tools.ITException;
import com.ca.intertest.tools.TerminateProgramMessage;
import com.ca.intertest.ui.actions.NewCopyAction;
import com.ca.intertest.ui.actions.PositionatBreakpointAction;
import com.ca.intertest.ui.actions.ResetBPActionDelegate;
import com.ca.intertest.ui.actions.ResumeDebuggingAction;
import com.ca.intertest.ui.actions.RulerBreakpointAction;
import com.ca.intertest.ui.actions.StartDebugAction;
import com.ca.intertest.ui.actions.StepDebugAction;
import com.ca.intertest.ui.actions.StepOverAction;
import com.ca.intertest.ui.actions.StepReturnAction;
import com.ca.intertest.ui.lister.ListerEditor;
import com.ca.intertest.ui.views.calltrace.CalltracePage;
import com.ca.intertest.ui.views.data.AbstractDataViewPage;
import com.ca.intertest.wizards.CICSDebugDisconnectWizard;
import com.ca.intertest.wizards.IntertestWizardDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.PageBookView;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A CICS debug session from start to stop, against the stand-in: CUSTINQ (statements 22 entry,
 * 25 PERFORM READ-CUSTOMER, 26 PERFORM ADD-ORDER, 27 IF, 30 MOVE, 35 SEND, 38 first of READ-CUSTOMER).
 * Runs off the UI thread: the talker needs the UI thread while a test waits for a break.
 */
class CICSSessionJobsTest {

	/**
	 * This is the name of the symbolic file the debug file is refreshed from; the
	 * listing-selection test expects it as the only candidate row.
	 */
	private static final String PROTSYM = "STANDIN.PROTSYM";
	/** compile date (yyyyddd) and time of CUSTINQ in the PROTSYM, as the import keeps them */
	private static final int DATE = 2026334, TIME = 164211;
	/**
	 * Shared by all tests: started once in startStandIn and closed in stopStandIn. Tests that need
	 * another host configuration start their own process and add it to others.
	 */
	private static StandInProcess standin;
	private static FileServer server;
	private final IWorkspace workspace = ResourcesPlugin.getWorkspace();
	/**
	 * These are extra host processes started by a single test; endAndDelete closes them after the
	 * project is gone.
	 */
	private final List<StandInProcess> others = new ArrayList<StandInProcess>();
	/**
	 * recreate replaces these when a test moves the session to another host, so the helpers always
	 * act on the current pair.
	 */
	private debugSession session;
	private debugFile custinq;

	/**
	 * The server is checked with one connect before any test uses it; a failed connect fails the
	 * whole class.
	 */
	@BeforeAll
	static void startStandIn() throws Exception {
		standin = new StandInProcess();
		server = logon(standin.defineServer("CICSJOBS"));
	}

	/** The server is signed on already (StandInProcess): the first connection asks nothing. */
	private static FileServer logon(FileServer fileServer) throws Exception {
		// connect runs on a separate thread and its result is awaited here. The connection is
		// dropped right away because it only proves the sign-on. The same server is returned so
		// calls can nest, as in recreate(logon(...)).
		CompletableFuture<Boolean> connected = background(() -> {
			CICSConnection connection = new CICSConnection(fileServer, null);
			boolean ok = connection.connect(true);
			connection.disconnect();
			return ok;
		});
		assertTrue(connected.get());
		return fileServer;
	}

	/** Off the UI thread, with the test's context class loader (the web socket client finds its container through it). */
	private static <T> CompletableFuture<T> background(Callable<T> call) {
		CompletableFuture<T> result = new CompletableFuture<T>();
		// Each call gets a new thread. An Exception from the callable fails the future, so get
		// rethrows it wrapped in ExecutionException, as wrongPasswordIsRefusedAtSignOn checks.
		Thread thread = new Thread(() -> {
			try {
				result.complete(call.call());
			} catch (Exception e) {
				result.completeExceptionally(e);
			}
		});
		thread.setContextClassLoader(Thread.currentThread().getContextClassLoader());
		thread.start();
		return result;
	}

	@AfterAll
	static void stopStandIn() {
		standin.close();
	}

	/**
	 * Every test starts from a new session on the shared server with CUSTINQ loaded from PROTSYM;
	 * recreate repeats these two steps for another server.
	 */
	@BeforeEach
	void project() throws Exception {
		session = session(server);
		custinq = session.refreshFile("CUSTINQ", PROTSYM, true, false, false, DATE, TIME);
	}

	/** A CICS project as the project wizard leaves it, with the user set and no settings prompt. */
	private debugSession session(FileServer fileServer) throws Exception {
		IProject project = workspace.getRoot().getProject("CICSJOBS");
		project.delete(true, true, null);			// left by an earlier run
		IProjectDescription description = workspace.newProjectDescription("CICSJOBS");
		description.setNatureIds(new String[] { "com.ca.intertest.natures.intertest", "com.ca.intertest.natures.cics" });
		project.create(description, null);
		project.open(null);
		// All settings are stored and saved before the debug session is added; the server is then
		// also set on the session object itself.
		ResourceProperty store = ResourceProperty.getStore(project);
		store.setValue("PROJECT_TYPE", "CICS");
		store.setValue("com.ca.intertest.server", fileServer.getUUIDString());
		store.setValue("uid", IntertestPlugin.generateUID());
		store.setValue("com.ca.intertest.applid", "CICSTS61");
		store.setValue("userid", StandInProcess.USER);
		store.setValue("settingsShowWizard", true);
		store.setValue("settingsNotifyEOJ", "false");
		store.save();
		debugSession s = Debug.getInstance().addDebugSession(project);
		s.setServer(fileServer);
		return s;
	}

	@AfterEach
	void endAndDelete() throws Exception {
		// A task stopped at a break is ended here with the same blank-code terminate message that
		// endAndRestart sends. The talker runs it on the UI thread, and the wait ends when the
		// session stops debugging.
		if (session.isAtBreakpoint()) {
			TerminateProgramMessage abend = new TerminateProgramMessage();
			abend.setABENDCode("    ");
			abend.setProgram(session.getTalker().getBreakmessage().getProgram());
			CVMI cvmi = new CVMI();
			cvmi.addMessage(abend);
			DebugTalker talker = session.getTalker();
			ui(() -> talker.processExecute(cvmi));
			await(() -> !session.isDebugging(), "the abended task ends the session");
		}
		// suspendSession runs after every test, stopped or not, before dialogs are closed and the
		// project is deleted; the extra host processes are closed last.
		session.suspendSession();
		closeDialogs();
		workspace.getRoot().getProject("CICSJOBS").delete(true, true, null);
		others.forEach(StandInProcess::close);
	}

	@Test
	void startStopsAtProgramEntryAndTheListerShowsTheStatement() throws Exception {
		// The Data and Call Trace views stay open through the whole run; after the editors are
		// closed, their pages are checked below.
		IViewPart data = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.ca.intertest.ui.views.data"));
		IViewPart calls = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.ca.intertest.ui.views.calltrace"));
		List<IStatus> errors = new ArrayList<IStatus>();
		// Every ERROR status logged by any plug-in during the test is collected, and the list must
		// be empty at the end.
		ILogListener log = (status, plugin) -> {
			if (status.getSeverity() == IStatus.ERROR)
				errors.add(status);
		};
		Platform.addLogListener(log);
		start();
		BreakMessage entry = awaitBreak(22);
		assertEquals("CUSTINQ", entry.getShortProgram());
		assertTrue(custinq.isEntered());
		ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false));
		// With all editors closed, PositionatBreakpointAction has to reopen the listing; the
		// active editor afterwards is taken as that lister.
		act(new PositionatBreakpointAction(), item(custinq));
		ListerEditor lister = ui(() -> (ListerEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor());
		assertEquals(custinq.getResource(), lister.getResource());
		int line = ui(() -> ((ITextSelection) lister.getSelectionProvider().getSelection()).getStartLine());
		// The xref maps a statement to a 1-based listing line, while getStartLine is 0-based:
		// statement 22 on listing line N is selected at start line N-1.
		assertEquals((int) custinq.getOutline().getStatementXref().get(22), line + 1);
		int pointer = ui(() -> {			// the reopened listing shows the current-statement pointer there
			IAnnotationModel model = lister.getDocumentProvider().getAnnotationModel(lister.getEditorInput());
			// The loop returns the line of the first POINTER annotation, or -1 when there is none,
			// which then fails the comparison with the selected line.
			for (Iterator<Annotation> i = model.getAnnotationIterator(); i.hasNext();) {
				Annotation annotation = i.next();
				if (ListerEditor.POINTER.equals(annotation.getType()))
					return lister.getDocument().getLineOfOffset(model.getPosition(annotation).getOffset());
			}
			return -1;
		});
		assertEquals(line, pointer);
		String item = ui(() -> {			// the Data view shows the break's data again, on the page of the closed listing
			// The current page must be an AbstractDataViewPage; its first row is read as
			// name=value from columns 0 and 1.
			TreeItem first = assertInstanceOf(AbstractDataViewPage.class, ((PageBookView) data).getCurrentPage()).getTreeViewer().getTree().getItem(0);
			return first.getText(0) + "=" + first.getText(1);
		});
		assertEquals("WS-REQUEST=C00042INQ", item.trim());
		String menu = ui(() -> {			// the Call Trace page of the closed listing has its context menu again
			Menu popup = ((CalltracePage) ((PageBookView) calls).getCurrentPage()).getViewer().getControl().getMenu();
			popup.notifyListeners(SWT.Show, new org.eclipse.swt.widgets.Event());
			// Sending SWT.Show runs the menu's show listeners as if it opened; then the last
			// item's label is taken, or an empty string for an empty menu.
			return popup.getItemCount() == 0 ? "" : popup.getItem(popup.getItemCount() - 1).getText();
		});
		assertEquals("Go to Source", menu);
		// This checks the thread names of the whole VM, so the wait ends only once no thread with
		// that name is alive.
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(Messages.StartDebugAction_14)), "the tree refresh after the launch");
		// The views are hidden and the listener removed before the error check.
		ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().hideView(data));
		ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().hideView(calls));
		Platform.removeLogListener(log);
		assertTrue(errors.isEmpty(), errors.toString());
	}

	@Test
	void resumeStepsAndContinueFromAChosenLine() throws Exception {
		// The marker at 35 is set before the start, but entry 22 still comes first, and the
		// breakpoint is reached only after the restart below.
		breakpoint(35);
		start();
		awaitBreak(22);
		act(new StepDebugAction(), item(custinq));
		awaitBreak(25);
		act(new StepDebugAction(), item(custinq));
		awaitBreak(38);					// into READ-CUSTOMER
		act(new StepReturnAction(), item(custinq));
		awaitBreak(26);
		act(new StepOverAction(), item(custinq));
		awaitBreak(27);					// over the three ADD-ORDERs

		endAndRestart();				// the next task runs from its entry to the breakpoint
		awaitBreak(22);
		// Resume leaves entry 22 and runs to the marker at 35.
		act(new ResumeDebuggingAction(), item(custinq));
		awaitBreak(35);

		// "continue from this line" on the lister's ruler: MOVE 'CUSTOMER OK' (30) runs to the breakpoint again
		IEditorPart editor = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor());
		// Ruler lines are 0-based, so the 1-based listing line of statement 30 from the xref is
		// lowered by one; the proxy below answers only that query.
		int line = custinq.getOutline().getStatementXref().get(30) - 1;
		IVerticalRuler ruler = (IVerticalRuler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IVerticalRuler.class },
				(proxy, method, args) -> method.getName().equals("getLineOfLastMouseButtonActivity") ? line : null);
		// The delegate gets the active editor before createAction. The action must be enabled
		// after update, and running it continues from statement 30, which reaches the breakpoint
		// at 35 again.
		ui(() -> {
			ResetBPActionDelegate delegate = new ResetBPActionDelegate();
			IAction action = new Action() { };
			delegate.setActiveEditor(action, editor);
			IAction reset = (IAction) createAction(delegate, editor, ruler);
			((org.eclipse.ui.texteditor.IUpdate) reset).update();
			assertTrue(reset.isEnabled());
			reset.run();
		});
		awaitBreak(35);
	}

	/** AbstractRulerActionDelegate.createAction is protected: the test calls it as the ruler menu would. */
	private static Object createAction(ResetBPActionDelegate delegate, IEditorPart editor, IVerticalRuler ruler) throws Exception {
		// getDeclaredMethod sees only methods declared in ResetBPActionDelegate itself with
		// exactly these parameter types; a createAction that was only inherited would make it
		// throw NoSuchMethodException. setAccessible lifts the protected access for invoke.
		java.lang.reflect.Method create = ResetBPActionDelegate.class.getDeclaredMethod("createAction",
				org.eclipse.ui.texteditor.ITextEditor.class, org.eclipse.jface.text.source.IVerticalRulerInfo.class);
		create.setAccessible(true);
		return create.invoke(delegate, editor, ruler);
	}

	@Test
	void stopAbendsTheTaskWithAUserCodeOrRemovesMonitoringWhenNotAtABreak() throws Exception {
		start();
		awaitBreak(22);
		List<String> ends = new ArrayList<String>();
		// Records the abend text of each end-of-task message the file's listeners receive, so the
		// chosen code can be found after the wizard finishes.
		custinq.addDebugListener(event -> {
			if (event.getSource() instanceof CVMO && ((CVMO) event.getSource()).getLastMessage() instanceof EndTaskMessage)
				ends.add(((EndTaskMessage) ((CVMO) event.getSource()).getLastMessage()).getAbendMessage());
		});
		IntertestWizardDialog dialog = ui(() -> {
			// With blockOnOpen false, open returns at once, so the test can drive the dialog's
			// widgets in the next ui call.
			IntertestWizardDialog d = new IntertestWizardDialog(null, new CICSDebugDisconnectWizard(session));
			d.setBlockOnOpen(false);
			d.open();
			return d;
		});
		ui(() -> {
			assertFalse(button(dialog.getShell(), Messages.CICSDebugDisconnectPage_3).isEnabled(), "at a break the task is ended, not left running");
			assertFalse(button(dialog.getShell(), IDialogConstants.FINISH_LABEL).isEnabled(), "no abend is chosen for the user");
			// The radio for choice _14 is set and notified, the first Text of the shell takes the
			// code U042, and Finish is pressed. The wait below needs both the session end and at
			// least one end message.
			select(button(dialog.getShell(), Messages.CICSDebugDisconnectPage_14));
			find(dialog.getShell(), Text.class, t -> true).setText("U042");
			press(dialog.getShell(), IDialogConstants.FINISH_LABEL);
		});
		await(() -> !session.isDebugging() && !ends.isEmpty(), "the abend ends the session and its task");
		assertTrue(ends.stream().anyMatch(text -> text.contains("U042")), ends.toString());

		// Not at a break (nothing monitored runs): only the suspend choices; the default removes the monitoring
		custinq.setMonitor(false, false);
		start();
		await(() -> session.isDebugging() && session.getInitializationJob().getResult() != null, "the session starts");
		IntertestWizardDialog stop = ui(() -> {
			IntertestWizardDialog d = new IntertestWizardDialog(null, new CICSDebugDisconnectWizard(session));
			d.setBlockOnOpen(false);
			d.open();
			return d;
		});
		ui(() -> {
			// Choice _10 is disabled and choice _7 is preselected. Finish with that default stops
			// debugging before ui returns, so isDebugging is already false without a wait.
			assertFalse(button(stop.getShell(), Messages.CICSDebugDisconnectPage_10).isEnabled());
			assertTrue(button(stop.getShell(), Messages.CICSDebugDisconnectPage_7).getSelection());
			press(stop.getShell(), IDialogConstants.FINISH_LABEL);
		});
		assertFalse(session.isDebugging());
	}

	@Test
	void newCopyAsksForTheProgramWhenNoneIsSelected() throws Exception {
		start();
		awaitBreak(22);
		// The session item has no file under it, so NewCopyAction has no program and asks for one;
		// async keeps the test thread free while that modal dialog blocks the UI thread.
		IT_TreeItem sessionItem = new IT_TreeItem(session, TreeType.SESSION, null);
		async(() -> act(new NewCopyAction(), sessionItem));
		// This dialog is told apart from others by having a Text and an OK button but no Table.
		Shell dialog = awaitShell(s -> find(s, Text.class, t -> true) != null && button(s, IDialogConstants.OK_LABEL) != null
				&& find(s, Table.class, t -> true) == null);
		ui(() -> {
			find(dialog, Text.class, t -> true).setText("CUSTINQ");
			press(dialog, IDialogConstants.OK_LABEL);
		});
		// done when the host answered: the conversation ended without a warning
		Thread.sleep(1000);
		assertTrue(ui(() -> openDialogs().isEmpty()), "no warning after NEWCOPY: " + ui(() -> openDialogs()));
	}

	@Test
	void listingWhoseDateDiffersIsChosenFromTheCandidatesTheHostSends() throws Exception {
		// A private copy of the data folder lets the test rewrite CUSTINQ.lst without changing
		// stubs/data; the session moves to a second host that reads that copy.
		Path data = dataCopy();
		StandInProcess other = new StandInProcess("data=" + data);
		others.add(other);
		recreate(logon(other.defineServer("CICSJOBS-SYNCH")));
		IViewPart view = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.ca.intertest.ui.views.data"));
		start();
		awaitBreak(22);					// a first task opens the listing and keeps the entry's data items
		ListerEditor lister = ui(() -> (ListerEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor());
		ui(() -> {					// on the ruler: a breakpoint at 35 (the refresh tells of it), one at 30 set and switched off
			for (String line : List.of("000035", "000030", "000030")) {
				RulerBreakpointAction toggle = new RulerBreakpointAction(lister, BreakpointJobsTest.rulerAt(lister, line));
				toggle.update();
				toggle.run();
			}
		});
		// recompiled after the program was loaded: the PROTSYM member differs from the running program
		Path member = data.resolve("CUSTINQ.lst");
		// ISO-8859-1 maps every byte to one char and back, so only the replaced time changes in
		// the file.
		Files.writeString(member, Files.readString(member, StandardCharsets.ISO_8859_1).replace("TIME 16:42:11", "TIME 17:05:00"),
				StandardCharsets.ISO_8859_1);
		endAndRestart();
		// The restart opens the symbolic selection wizard, which must list one candidate: PROTSYM
		// in column 1, with a visible column width.
		Shell wizard = awaitShell(s -> Messages.SelectSymbolicWizard_1.equals(s.getText()));
		ui(() -> {
			Table table = find(wizard, Table.class, t -> true);
			assertEquals(1, table.getItemCount());
			assertEquals(PROTSYM, table.getItem(0).getText(1));
			assertTrue(table.getColumn(1).getWidth() > 0);
			// setSelection alone sends no Selection event in SWT, so the listeners are notified by
			// hand before Finish.
			table.setSelection(0);
			table.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
			press(wizard, IDialogConstants.FINISH_LABEL);
		});
		// The info dialog is awaited first, then the break, and only then is OK pressed.
		Shell refreshed = awaitShell(s -> Messages.debugSession_16.equals(s.getText()));
		awaitBreak(22);					// the task's break comes while the user reads the message
		ui(() -> press(refreshed, IDialogConstants.OK_LABEL));
		// The debug file's zip now holds the listing with the new compile time.
		assertTrue(listing(session.getFile("CUSTINQ.intertest")).contains("TIME 17:05:00"));
		List<Integer> marks = ui(() -> {		// the open listing, reloaded in place, shows the breakpoint's mark at 35 alone
			List<Integer> lines = new ArrayList<Integer>();
			IAnnotationModel model = lister.getDocumentProvider().getAnnotationModel(lister.getEditorInput());
			for (Iterator<Annotation> i = model.getAnnotationIterator(); i.hasNext();) {
				Annotation annotation = i.next();
				// Only marker annotations of the breakpoint type or its subtypes count. Their
				// lines are made 1-based to compare with the xref entry of statement 35, so the
				// switched-off breakpoint at 30 must not appear.
				if (annotation instanceof MarkerAnnotation && ((MarkerAnnotation) annotation).getMarker().isSubtypeOf("com.ca.intertest.breakpoint"))
					lines.add(lister.getDocument().getLineOfOffset(model.getPosition(annotation).getOffset()) + 1);
			}
			return lines;
		});
		assertEquals(List.of(custinq.getOutline().getStatementXref().get(35)), marks);
		Callable<List<String>> items = () -> ui(() -> {	// each kept item once, with this break's value
			List<String> rows = new ArrayList<String>();
			for (TreeItem row : ((AbstractDataViewPage) ((PageBookView) view).getCurrentPage()).getTreeViewer().getTree().getItems())
				rows.add(row.getText(0).trim() + "=" + row.getText(1).trim());
			return rows;
		});
		// Rows read "Not available" until their values arrive; the wait polls until none does, and
		// then the exact two rows are compared.
		await(() -> !items.call().toString().contains("Not available"), "the kept items' values of this break");
		assertEquals(List.of("WS-REQUEST=C00042INQ", "WS-LENGTH=+10"), items.call());
		ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().hideView(view));
		// A step after the reload must still work, from 22 to 25.
		act(new StepDebugAction(), item(custinq));
		awaitBreak(25);
	}

	@Test
	void compositeModuleStopsInTheSectionChosenFromTheHostsListAndThenByName() throws Exception {
		Path data = dataCopy();
		Files.copy(data.resolve("CUSTINQ.lst"), data.resolve("ORDMOD_ORDLIN.lst"));	// PROTSYM member MODULE_SECTION
		// This host reads the copied folder and treats ORDMOD as a composite of ORDHDR and ORDLIN.
		StandInProcess other = new StandInProcess("data=" + data, "composites=ORDMOD:ORDHDR+ORDLIN");
		others.add(other);
		recreate(logon(other.defineServer("CICSJOBS-COMPOSITE")));
		// CUSTINQ is left unmonitored, so only the ORDMOD item, built through DummyListing without
		// a listing, takes the task.
		custinq.setMonitor(false, false);
		Member ordmod = new Member();			// a Debug Item, as the new item page adds it: no listing, no data set
		ordmod.setName("ORDMOD");
		ordmod.setMonitor(true);
		ordmod.setAttribute("item_type", "PROGID");
		new DummyListing(ordmod, session).build();
		start();
		// The first start shows the composite setup page with two section rows; the first row's
		// column 1 must hold text, and Finish accepts the host's list.
		Shell preloaded = awaitShell(s -> Messages.CompositeSetupPage_0.equals(s.getText()));
		ui(() -> {
			Table table = find(preloaded, Table.class, t -> true);
			assertEquals(2, table.getItemCount());
			assertTrue(table.getItem(0).getText(1).length() > 0, "ORDHDR has no listing");
			press(preloaded, IDialogConstants.FINISH_LABEL);
		});
		awaitBreak(22);					// the entry of ORDLIN, with the section item's listing open
		debugFile ordlin = session.getFile("ORDMOD_ORDLIN.intertest");
		// await wraps a ui call, polling until the active editor's input adapts to the
		// ORDMOD_ORDLIN debug file.
		await(() -> ui(() -> {
			IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			return editor != null && ordlin.getResource().equals(editor.getEditorInput().getAdapter(IFile.class));
		}), "the listing of ORDMOD_ORDLIN open");
		// The section's listing is a copy of CUSTINQ's, so its program id is CUSTINQ.
		assertTrue(listing(ordlin).contains("PROGRAM-ID. CUSTINQ"));
		act(new StepDebugAction(), item(ordlin));
		awaitBreak(25);					// the host was told to monitor the section

		endAndRestart();
		// After the restart the same page title appears, this time with a text field where the
		// section is typed by name.
		Shell standard = awaitShell(s -> Messages.CompositeSetupPage_0.equals(s.getText()));
		ui(() -> {
			find(standard, Text.class, t -> true).setText("ORDLIN");
			press(standard, IDialogConstants.FINISH_LABEL);
		});
		awaitBreak(22);					// the host runs the module once its sections are named
	}

	/**
	 * Ends the task stopped at the current break with a terminate message whose abend code is four
	 * blanks, waits for the session to stop, and starts it again; the talker is taken before the
	 * session ends.
	 */
	private void endAndRestart() throws Exception {
		DebugTalker talker = session.getTalker();
		TerminateProgramMessage abend = new TerminateProgramMessage();
		abend.setABENDCode("    ");
		abend.setProgram(talker.getBreakmessage().getProgram());
		CVMI cvmi = new CVMI();
		cvmi.addMessage(abend);
		ui(() -> talker.processExecute(cvmi));
		await(() -> !session.isDebugging(), "the session ends");
		start();
	}

	@Test
	void startingWithoutAServerIsRefused() throws Exception {
		// With no server, the start must stop at an error dialog; it runs through async because
		// that dialog is modal.
		session.setServer(null);
		async(() -> start());
		Shell error = awaitShell(s -> text(s).contains(Messages.StartDebugAction_0));
		ui(() -> press(error, IDialogConstants.OK_LABEL));
		assertFalse(session.isDebugging());
	}

	@Test
	void wrongPasswordIsRefusedAtSignOn() throws Exception {
		// The shared server's password is wrong only inside this test; finally restores it and
		// signs on again, so later tests find a signed-on server.
		server.setPassword("wrong");
		try {
			// The set-up constructor runs on another thread. Meanwhile this thread closes each
			// visible dialog and records its labels, for up to 30 seconds or until the set-up
			// ends.
			CompletableFuture<DebugCICSSessionSetup> setup = background(() -> new DebugCICSSessionSetup(session));
			List<String> seen = new ArrayList<String>();
			for (long end = System.currentTimeMillis() + 30000; !setup.isDone() && System.currentTimeMillis() < end; Thread.sleep(200))
				ui(() -> {			// the refusal is reported in dialogs that wait for the user
					for (Shell shell : Display.getDefault().getShells())
						if (shell.isVisible() && shell != PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()) {
							seen.add(text(shell));
							shell.close();
						}
				});
			// The failure surfaces from get as an ExecutionException whose cause is an
			// ITException.
			ExecutionException e = assertThrows(ExecutionException.class, setup::get);
			assertInstanceOf(ITException.class, e.getCause());
			assertTrue(seen.stream().anyMatch(t -> t.contains("Sign-on refused")), seen.toString());
			assertFalse(session.isDebugging());
		} finally {
			server.setPassword(StandInProcess.PASSWORD);
			// the refusal reset the logon: sign on again, as the user would at the next prompt
			StandInProcess.signOn(server);
		}
	}

	/** The stand-in case: the plug-in's CICSConnection signs on, sets a breakpoint, monitors, and gets the break there. */
	@Test
	void cicsConnectionSignsOnSetsABreakpointAndGetsTheBreakThere() throws Exception {
		// Drives CICSConnection directly instead of StartDebugAction. One CVMI carries sign-on,
		// init, the breakpoint message for the marker at 35 and the monitor request, and the
		// reply's error level must be 0.
		CICSConnection connection = new CICSConnection(server, session);
		session.setConnection(connection);
		assertTrue(connection.connect(true));
		IMarker marker = breakpoint(35);
		CVMI cvmi = new CVMI();
		cvmi.addMessage(new SignonMessage(server));
		cvmi.addMessage(new InitMessage(session));
		cvmi.addMessage(BreakpointMessageFactory.getInstance(custinq.getBreakpointMarker(marker.getId()))[0]);
		cvmi.addMessage(new MonitorMessage(custinq));
		CVMO cvmo = connection.process(cvmi);
		assertEquals(0, cvmo.getErrorLevel(), cvmo.getErrorMessage());
		connection.terminateCICSSession();
		session.setDebug();				// as the session job does once the set-up is posted
		awaitBreak(22);					// the task stops at entry first
		// execute(10, 22) builds a message with id 10 for statement 22; the task must then break
		// at the marker at 35.
		session.getTalker().processExecute(execute(10, 22));
		assertEquals(35, awaitBreak(35).getStatement());
	}

	private static com.ca.intertest.tools.ExecuteMessage execute(int id, int statement) {
		// Builds an ExecuteMessage for CUSTINQ; the id is narrowed to short, so values outside the
		// short range wrap.
		com.ca.intertest.tools.ExecuteMessage m = new com.ca.intertest.tools.ExecuteMessage();
		m.setMessageID((short) id);
		m.setProgram("CUSTINQ");
		m.setStatement(statement);
		return m;
	}

	// ---- helpers

	/** A data folder of the stand-in of its own: a copy of stubs/data. */
	private static Path dataCopy() throws Exception {
		// Each call creates a new temporary folder and copies each entry of stubs/data into it
		// under the same file name.
		Path data = Files.createTempDirectory("standin-data");
		for (Path listing : Files.newDirectoryStream(Path.of("stubs/data")))
			Files.copy(listing, data.resolve(listing.getFileName()));
		return data;
	}

	/** A statement breakpoint on CUSTINQ, as the ruler sets it. */
	private IMarker breakpoint(int statement) throws Exception {
		// Built like the ruler's statement breakpoint: sub_type 2 matches what the ruler toggle
		// writes, as BreakpointJobsTest checks, and buildMarker attaches the marker to CUSTINQ.
		Map<String, Object> attributes = BreakpointMarkerAttributes.getBaseAttributes();
		attributes.put("stmtNumber", statement);
		attributes.put("sub_type", 2);
		attributes.put("left_type", (byte) 1);
		attributes.put(IMarker.MESSAGE, "Breakpoint at statement " + statement);	// the ruler sets the hover text
		return BreakpointMessageFactory.buildMarker(attributes, new UnconditionalBreakpointMessage(), custinq);
	}

	private void recreate(FileServer fileServer) throws Exception {
		// The old project goes first; session then creates it again, bound to the new server, and
		// CUSTINQ is refreshed as in project.
		workspace.getRoot().getProject("CICSJOBS").delete(true, true, null);
		session = session(fileServer);
		custinq = session.refreshFile("CUSTINQ", PROTSYM, true, false, false, DATE, TIME);
	}

	/** StartDebugAction from the debug view, as the toolbar starts it. */
	private void start() throws Exception {
		// StartDebugAction runs with the session selected in the debug view and is then given an
		// empty selection.
		ui(() -> {
			IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.ca.intertest.ui.views.debug");
			StartDebugAction start = new StartDebugAction();
			IAction action = new Action() { };
			start.init(view);
			start.selectionChanged(action, new StructuredSelection(session));
			start.run(action);
			start.selectionChanged(action, StructuredSelection.EMPTY);	// the tree selection cleared while the launch runs
		});
	}

	private IT_TreeItem item(debugFile file) {
		// A FILE item under a SESSION item, the shape in which these tests hand files to the
		// debug-view actions.
		return new IT_TreeItem(file, TreeType.FILE, new IT_TreeItem(session, TreeType.SESSION, null));
	}

	/** A debug view action on a selected element; it must be enabled. */
	private void act(IViewActionDelegate delegate, Object element) throws Exception {
		// selectionChanged sets the enabled state of a plain Action; a disabled action fails the
		// test before run.
		ui(() -> {
			IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.ca.intertest.ui.views.debug");
			IAction action = new Action() { };
			delegate.init(view);
			delegate.selectionChanged(action, new StructuredSelection(element));
			assertTrue(action.isEnabled(), delegate.getClass().getSimpleName() + " is enabled");
			delegate.run(action);
		});
	}

	private BreakMessage awaitBreak(int statement) throws Exception {
		// The break counts only when the session is at a breakpoint, the talker holds a break
		// message for this statement, and the initialization job, if there is one, has finished.
		await(() -> {
			DebugTalker talker = session.getTalker();
			return session.isAtBreakpoint() && talker != null && talker.getBreakmessage() != null
					&& talker.getBreakmessage().getStatement() == statement
					&& (session.getInitializationJob() == null || session.getInitializationJob().getResult() != null);
		}, "a break at statement " + statement);
		ui(() -> { });					// the break's listeners have run
		return session.getTalker().getBreakmessage();
	}

	private static void await(Callable<Boolean> condition, String what) throws Exception {
		// The condition is tested before any sleep, so a condition that is already true returns at
		// once. An exception from the condition ends the wait, and after 30 seconds the wait
		// fails.
		for (long end = System.currentTimeMillis() + 30000; !condition.call();) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	private static Shell awaitShell(java.util.function.Predicate<Shell> which) throws Exception {
		// Every 200 ms, the visible shells other than the workbench window are tested on the UI
		// thread. The first match is returned, and a timeout lists the open dialogs.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			Shell found = ui(() -> {
				for (Shell shell : Display.getDefault().getShells())
					if (shell.isVisible() && shell != PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell() && which.test(shell))
						return shell;
				return null;
			});
			if (found != null)
				return found;
		}
		throw new AssertionError("timed out waiting for a dialog; open: " + ui(() -> openDialogs()));
	}

	private static List<String> openDialogs() {
		// Touches widgets, so it must run on the UI thread; callers reach it through ui.
		List<String> titles = new ArrayList<String>();
		for (Shell shell : Display.getDefault().getShells())
			if (shell.isVisible() && shell != PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell())
				titles.add(shell.getText() + ": " + text(shell));
		return titles;
	}

	private static void closeDialogs() throws Exception {
		// Closes every visible shell except the workbench window, so a leftover dialog does not
		// block the next test.
		ui(() -> {
			for (Shell shell : Display.getDefault().getShells())
				if (shell.isVisible() && shell != PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell())
					shell.close();
		});
	}

	/**
	 * syncExec runs the call on the UI thread and waits for it. The result or throwable comes back
	 * in one-element arrays, because the runnable cannot throw checked exceptions. Errors such as
	 * failed assertions are rethrown first, then exceptions, so a failure on the UI thread fails
	 * the test thread.
	 */
	private static <T> T ui(Callable<T> call) throws Exception {
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		Error[] error = new Error[1];
		Display.getDefault().syncExec(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				failure[0] = e;
			} catch (Error e) {
				error[0] = e;
			}
		});
		if (error[0] != null)
			throw error[0];
		if (failure[0] != null)
			throw failure[0];
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/**
	 * Lets void lambdas throw checked exceptions; the ui overload below wraps them into the
	 * Callable form, which returns null.
	 */
	private interface UIRunnable {
		void run() throws Exception;
	}

	private static void ui(UIRunnable run) throws Exception {
		ui(() -> {
			run.run();
			return null;
		});
	}

	/** Runs on the UI thread without waiting: for actions that open a modal dialog. */
	private static void async(UIRunnable run) {
		Display.getDefault().asyncExec(() -> {
			try {
				run.run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Depth-first: each child is tested before its own children, so the first match in tree order
	 * wins. It returns null when nothing matches, and the parent itself is never tested.
	 */
	private static <C extends Control> C find(Composite parent, Class<C> type, java.util.function.Predicate<C> which) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && which.test(type.cast(child)))
				return type.cast(child);
			if (child instanceof Composite) {
				C found = find((Composite) child, type, which);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static Button button(Shell shell, String label) {
		// Ampersands mark mnemonics in SWT labels, so they are removed from both sides before
		// comparing; null is returned when no button matches.
		return find(shell, Button.class, b -> b.getText().replace("&", "").equals(label.replace("&", "")));
	}

	private static void press(Shell shell, String label) {
		// Selection listeners run as on a click, without a check of the button's enabled state.
		button(shell, label).notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	private static void select(Button radio) {
		// setSelection alone sends no event, so the Selection listeners are notified as a click
		// would notify them.
		radio.setSelection(true);
		radio.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	private static String text(Shell shell) {
		// Joins the text of every Label in the shell, each followed by a newline, in widget tree
		// order; the texts of buttons and text fields are left out.
		StringBuilder text = new StringBuilder();
		collect(shell, text);
		return text.toString();
	}

	private static void collect(Composite parent, StringBuilder text) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Label)
				text.append(((Label) child).getText()).append('\n');
			if (child instanceof Composite)
				collect((Composite) child, text);
		}
	}

	/** The compile listing held in a debug file (a zip). */
	private static String listing(debugFile file) throws Exception {
		// Only the first zip entry is read, decoded as ISO-8859-1 like the listing rewritten in
		// the listing-selection test.
		try (InputStream in = ((IFile) file.getResource()).getContents(true); ZipInputStream zip = new ZipInputStream(in)) {
			zip.getNextEntry();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			zip.transferTo(out);
			return out.toString(StandardCharsets.ISO_8859_1);
		}
	}
}
