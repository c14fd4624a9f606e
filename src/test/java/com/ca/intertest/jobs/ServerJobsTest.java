/*
 * Exercises server definition, sign-on, editing, refresh, deletion, job submission, preferences
 * and a documentation command through the workbench UI, against StandInProcess instances. One
 * process is shared by the class, and some tests start their own to stop or reconfigure it.
 * Servers are named with an SJT prefix, so removeServers can drop every one after each test and
 * save the list. Modal dialogs opened by the code under test are answered by answer, which polls
 * from display timers that still fire inside the dialog's own event loop. waitFor pumps events
 * until a condition holds, so background status updates can arrive.
 */
package com.ca.intertest.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.ca.intertest.StandInProcess;
import com.ca.intertest.common.MRUList;
import com.ca.intertest.common.Messages;
import com.ca.intertest.server.FileConnection;
import com.ca.intertest.server.FileServer;
import com.ca.intertest.server.ServerElement;
import com.ca.intertest.server.ServerList;
import com.ca.intertest.ui.actions.RefreshServerAction;
import com.ca.intertest.ui.actions.ResetServerPasswordAction;
import com.ca.intertest.ui.actions.StartServerAction;
import com.ca.intertest.ui.views.server.ServerView;
import com.ca.intertest.wizards.IntertestWizardDialog;
import com.ca.intertest.wizards.ServerWizard;
import com.ca.testingtools.core.TTServer;
import com.ca.testingtools.core.ValidateCredentials;

import java.io.FileReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogPage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import eclipse.junit.ui.UIThread;

/** Issue 11: the server, preference and documentation jobs, driven as the workbench joins them. */
@UIThread
class ServerJobsTest {

	/**
	 * Credentials the StandInProcess accepts, used wherever a sign-on must succeed.
	 */
	private static final String USER = StandInProcess.USER, PASSWORD = StandInProcess.PASSWORD;

	private static StandInProcess standIn;

	@BeforeAll
	static void startStandIn() throws Exception {
		standIn = new StandInProcess();
	}

	@AfterAll
	static void stopStandIn() {
		standIn.close();
	}

	/**
	 * Iterates over a copy, because removeServerElement changes the list being walked. Saving
	 * afterwards keeps the server file free of SJT entries.
	 */
	@AfterEach
	void removeServers() {
		for (ServerElement server : new ArrayList<>(ServerList.getInstance().getServerElements()))
			if (server.getName().startsWith("SJT"))
				ServerList.getInstance().removeServerElement(server);
		ServerList.save();
	}

	// --- helpers ---

	private static IWorkbenchWindow window() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	}

	/**
	 * Same depth-first order as a parent-before-children walk, collected into the list passed in.
	 */
	private static <T extends Control> List<T> controls(Control control, Class<T> type, List<T> found) {
		if (type.isInstance(control))
			found.add(type.cast(control));
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				controls(child, type, found);
		return found;
	}

	private static List<Text> texts(Control control) {
		return controls(control, Text.class, new ArrayList<>());
	}

	/**
	 * Ampersand mnemonic markers are stripped before comparing, so "Apply and Close" matches a
	 * label with a mnemonic. Only the first match is pressed; a missing label fails the test.
	 */
	private static void press(Control control, String label) {
		for (Button button : controls(control, Button.class, new ArrayList<>()))
			if (button.getText().replace("&", "").equals(label)) {
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		fail("no button " + label);
	}

	/**
	 * Answers the dialog whose shell matches, from the event loop of that dialog (for up to 10 s).
	 * @return stops the waiting
	 */
	private static Runnable answer(Predicate<Shell> dialog, Consumer<Shell> answer) {
		// Must run on the UI thread, since Display.getCurrent is null elsewhere. Polls every 100
		// ms. After answering the first matching visible shell, it does not reschedule, so it
		// answers once.
		Display display = Display.getCurrent();
		Runnable poll = new Runnable() {
			public void run() {
				for (Shell shell : display.getShells())
					if (shell.isVisible() && dialog.test(shell)) {
						answer.accept(shell);
						return;
					}
				// No match yet, so the poll is queued again for the next 100 ms.
				display.timerExec(100, this);
			}
		};
		display.timerExec(100, poll);
		// After 10 s, timerExec(-1, poll) cancels any pending poll, so an unanswered wait cannot
		// run on into later tests.
		display.timerExec(10000, () -> display.timerExec(-1, poll));
		// The returned runnable cancels the pending poll at once, for callers that may never see
		// the dialog.
		return () -> display.timerExec(-1, poll);
	}

	private static Predicate<Shell> titled(String title) {
		// Matches by prefix, so "Logon to SJT4" also matches a longer title.
		return shell -> shell.getText().startsWith(title);
	}

	/** The logon dialog of the server's record: user, password, OK. */
	private static Consumer<Shell> logon(String user, String password, boolean[] asked) {
		// A one-element array lets the lambda report that the dialog appeared. Text 0 takes the
		// user and Text 1 the password, then the default button is pressed.
		return shell -> {
			asked[0] = true;
			texts(shell).get(0).setText(user);
			texts(shell).get(1).setText(password);
			shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
		};
	}

	/**
	 * Processes pending events, sleeping 20 ms when there are none, until the condition holds.
	 * After 20 s fail throws and the test stops.
	 */
	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			if (!display.readAndDispatch())
				Thread.sleep(20);
		}
	}

	private static ServerView serverView() throws Exception {
		// showView opens the server view if needed and returns it.
		return (ServerView) window().getActivePage().showView("com.ca.intertest.ui.views.serverview");
	}

	/**
	 * Matches column 0, the server name; null means no row yet.
	 */
	private static TableItem row(ServerView view, String name) {
		for (TableItem item : view.getViewer().getTable().getItems())
			if (item.getText(0).equals(name))
				return item;
		return null;
	}

	/**
	 * Binding port 0 makes the system pick a free port, which is released on return. At that
	 * moment nothing listens on it, so a sign-on to it fails.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	// --- the jobs ---

	@Test
	void defineServerShowsItsPingStatusAndIsSavedWithUserAndSavePassword() throws Exception {
		ServerWizard wizard = new ServerWizard();
		IntertestWizardDialog dialog = new IntertestWizardDialog(window().getShell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		Control page = wizard.getStartingPage().getControl();
		List<Text> fields = texts(page); // name, host, port, user
		fields.get(0).setText("SJT1");
		fields.get(1).setText("localhost");
		fields.get(2).setText(Integer.toString(standIn.port));
		fields.get(3).setText("devuser");
		// The protocol must be chosen before finishing; select alone sends no event.
		controls(page, Combo.class, new ArrayList<>()).get(0).select(1); // HTTP/WS
		// The Save Password box is set without firing a Selection event.
		for (Button button : controls(page, Button.class, new ArrayList<>()))
			if (button.getText().equals(Messages.ServerWizardPage_Save_Password))
				button.setSelection(true);
		assertTrue(wizard.performFinish());
		dialog.close();

		ServerView view = serverView();
		// The row appears and column 3 changes to the available status once the background ping
		// has answered.
		waitFor("the ping", () -> row(view, "SJT1") != null && row(view, "SJT1").getText(3).equals(Messages.ServiceConnection_2));
		ServerElement server = ServerList.getInstance().getServer("SJT1");
		// With save password set, the password goes into the server, so it is written out with it.
		server.setPassword(PASSWORD); // as the logon dialog stores it, "save password" being set

		// a restart reads the server file and the preferences back
		IMemento saved = null;
		// Reads the server file as XML and keeps the Server element named SJT1; if there were
		// several, the last would win.
		try (FileReader reader = new FileReader(ServerList.getInstance().getPropertyFile())) {
			for (IMemento child : XMLMemento.createReadRoot(reader).getChildren("Server"))
				if ("SJT1".equals(child.getString(ServerElement.SERVER_NAME)))
					saved = child;
		}
		assertNotNull(saved);
		// A FileServer built from the saved element, as on a restart. The user typed in lower case
		// comes back equal to USER.
		FileServer loaded = new FileServer(saved);
		assertEquals(standIn.port, loaded.getPort());
		assertEquals("HTTP", loaded.getProtocol());
		assertEquals(USER, loaded.getUser());
		assertTrue(loaded.isSavepassword());
		// The in-memory server is swapped for the reloaded one. ValidateCredentials then checks
		// the reloaded user and password on its TTServer; 0 is the success result, as the edit
		// test's earlier non-zero check shows.
		ServerList.getInstance().removeServerElement(server);
		ServerList.getInstance().addServerElement(loaded, false);
		assertEquals(0, new ValidateCredentials(ServerList.getInstance().getInterTestServerByName("SJT1")).run(true));
	}

	/** A server file without UUIDs (as a pre-installed one may be) that flags both its servers as the default. */
	@Test
	void serversOfAFileWithoutUuidsKeepTheirOwnUserOneIsTheDefaultAndSavingKeepsTheGivenPassword() throws Exception {
		// Two servers with no UUID, both flagged as the default server.
		XMLMemento file = XMLMemento.createWriteRoot("Intertest");
		for (String name : new String[] { "SJT7", "SJT8" }) {
			IMemento child = file.createChild("Server");
			child.putString(ServerElement.SERVER_NAME, name);
			child.putString("Host", "localhost");
			child.putInteger("Port", standIn.port);
			child.putString("Default_Server", "true");
		}
		FileServer first = new FileServer(file.getChildren("Server")[0]), second = new FileServer(file.getChildren("Server")[1]);
		ServerList.getInstance().addServerElement(first, false);
		ServerList.getInstance().addServerElement(second, false);
		// After both are added, the first is not the default.
		assertFalse(first.isDefaultserver());

		first.setUser(USER);
		first.setPassword(PASSWORD); // signed on, then "save password" set
		first.setSavepassword(true);
		// A different user on the second server checks that the first keeps its own.
		second.setUser("TESTER");
		IMemento saved = XMLMemento.createWriteRoot("Intertest").createChild("Server");
		// setChild writes the first server into a new element, and a FileServer built from it must
		// return the same user and password.
		first.setChild(saved);
		FileServer restarted = new FileServer(saved);
		assertEquals(USER, restarted.getUser());
		assertEquals(PASSWORD, restarted.getPassword());
	}

	@Test
	void editServerByDoubleClickMovesThePortOfTheServerItsViewRowAndItsTTServer() throws Exception {
		// The free port has nothing listening, so validation fails until the port is changed to
		// the process's port.
		FileServer server = new FileServer("SJT2", "localhost", freePort(), "HTTP");
		ServerList.getInstance().addServerElement(server);
		server.setUser(USER);
		// The TTServer is looked up once and checked again after the edit, so it must follow the
		// port change.
		TTServer record = ServerList.getInstance().getInterTestServerByName("SJT2");
		record.setPassword(PASSWORD);
		assertNotEquals(0, new ValidateCredentials(record).run(true));

		ServerView view = serverView();
		waitFor("the view row", () -> row(view, "SJT2") != null);
		view.getViewer().setSelection(new StructuredSelection(server));
		// Registered before the double-click, because the settings dialog is modal and the notify
		// call below does not return until it closes. Text 2 is the port.
		answer(titled(Messages.SERVER_SETTINGS_TITLE), shell -> {
			texts(shell).get(2).setText(Integer.toString(standIn.port));
			press(shell, "Finish");
		});
		// A DefaultSelection event on the table is what a double-click sends.
		view.getViewer().getTable().notifyListeners(SWT.DefaultSelection, new Event());

		// The notify call has returned, so the dialog is already finished and the port is updated.
		assertEquals(standIn.port, server.getPort());
		waitFor("the view row", () -> row(view, "SJT2").getText(2).equals(Integer.toString(standIn.port)));
		assertEquals(0, new ValidateCredentials(record).run(true));
	}

	@Test
	void refreshShowsAStoppedServerAsUnavailable() throws Exception {
		// A private process, so stopping it leaves the shared one running.
		StandInProcess own = new StandInProcess();
		FileServer server = own.defineServer("SJT3");
		waitFor("available", () -> server.getStatusText().equals(Messages.ServiceConnection_2));
		own.close();
		// Waits until a connection to the closed port is refused, so the refresh cannot still
		// reach the old process.
		waitFor("the stand-in to stop", () -> {
			try (Socket socket = new Socket("localhost", own.port)) {
				return false;
			} catch (Exception e) {
				return true;
			}
		});
		new RefreshServerAction().run(null);
		// The refreshed status starts with the unavailable text and may carry more after it.
		waitFor("unavailable", () -> server.getStatusText().startsWith(Messages.ServiceConnection_3));
	}

	@Test
	void resetPasswordMakesTheNextConnectionAskAndAWrongPasswordIsRefused() throws Exception {
		// defineServer leaves the server signed on, so this first connection needs no dialog.
		FileServer server = standIn.defineServer("SJT4"); // signed on: the first connection asks nothing
		server.setSavepassword(true);
		FileConnection first = new FileConnection(server);
		first.connect(true);
		assertTrue(first.isLoggedIn());

		ResetServerPasswordAction reset = new ResetServerPasswordAction();
		// A bare Action serves as the IAction whose enabled state selectionChanged sets.
		Action action = new Action() {
		};
		reset.selectionChanged(action, new StructuredSelection(server));
		assertTrue(action.isEnabled());
		reset.run(action);

		boolean[] asked = { false };
		// Registered before connect, which opens the modal logon dialog; the answer supplies a
		// wrong password.
		answer(titled("Logon to SJT4"), logon(USER, "wrong", asked));
		FileConnection next = new FileConnection(server);
		next.connect(true);
		assertTrue(asked[0]);
		assertTrue(server.isSavepassword(), "the logon dialog starts from the server's save flag, so OK keeps it");
		assertFalse(next.isLoggedIn());
		// The refused sign-on leaves the connection logged out with the Connection_7 error.
		assertEquals(Messages.Connection_7, next.getErrorMessage());
	}

	@Test
	void deleteFromTheServerViewRemovesTheServerAndItsTTServer() throws Exception {
		FileServer server = standIn.defineServer("SJT5");
		// Saving first puts SJT5 in the file, so its absence later shows the delete rewrote the
		// file.
		ServerList.save();
		ServerView view = serverView();
		waitFor("the view row", () -> row(view, "SJT5") != null);
		view.getViewer().setSelection(new StructuredSelection(server));
		// Drains pending events so the new selection reaches the view before the delete command
		// runs.
		while (Display.getCurrent().readAndDispatch()) {
		}
		// The confirmation titled Delete is accepted with its default button.
		answer(titled("Delete"), shell -> shell.getDefaultButton().notifyListeners(SWT.Selection, new Event()));
		window().getService(IHandlerService.class).executeCommand("org.eclipse.ui.edit.delete", null);

		assertNull(ServerList.getInstance().getServer("SJT5"));
		assertNull(ServerList.getInstance().getInterTestServerByName("SJT5"));
		// Searches for the name in quotes, so a name that merely contains SJT5 does not match.
		assertFalse(Files.readString(ServerList.getInstance().getPropertyFile().toPath()).contains("\"SJT5\""));
	}

	/** FileServer.startServer always connects to port 21, so this stand-in's FTP side takes port 21. */
	@Test
	void startServerSubmitsTheJclThroughJesAndShowsTheJobName() throws Exception {
		// try-with-resources closes this extra process when the test ends.
		try (StandInProcess jes = new StandInProcess("ftp.port=21")) {
			FileServer server = jes.defineServer("SJT6");
			ServerView view = serverView();
			StartServerAction start = new StartServerAction();
			// The action takes the server view as its part before it is run.
			start.init(view);
			Action action = new Action() {
			};
			start.selectionChanged(action, new StructuredSelection(server));
			StringBuilder shown = new StringBuilder();
			// Collects every label of the result dialog before closing it with the default button.
			answer(titled("Start Server"), shell -> {
				for (Label label : controls(shell, Label.class, new ArrayList<>()))
					shown.append(label.getText());
				shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
			});
			start.run(action);
			// the job card //%user%S JOB: the user filled in names the job
			assertTrue(shown.toString().matches("(?s).*JOB\\d{5} " + USER + "S.*"), shown.toString());
		}
	}

	/**
	 * Opens the plug-in's preference page and shows only that page, without blocking, so the test
	 * can fill it.
	 */
	private static PreferenceDialog preferences() {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(window().getShell(), "com.ca.intertest",
				new String[] { "com.ca.intertest" }, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	@Test
	void preferencesReachTheServerListTrimAndClearTheProtsymListAndAreWrittenOut() throws Exception {
		// The instance-scope store of the plug-in, used in finally to reset the keys this test
		// changes.
		ScopedPreferenceStore store = new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.ca.intertest");
		// Three seeded names make the cut to a list size of 2 visible.
		MRUList names = new MRUList("PROTSYM");
		for (String name : new String[] { "A.PROTSYM", "B.PROTSYM", "C.PROTSYM" })
			names.add(name);
		try {
			PreferenceDialog dialog = preferences();
			List<Text> fields = texts(((IDialogPage) dialog.getSelectedPage()).getControl()); // connect, reply, list size, ...
			fields.get(0).setText("4321");
			fields.get(1).setText("9876");
			fields.get(2).setText("2");
			// Applying pushes the connect and response times into ServerList and trims the recent
			// list to 2 names.
			press(dialog.getShell(), "Apply and Close");
			assertEquals(4321, ServerList.getInstance().getConnecttime());
			assertEquals(9876, ServerList.getInstance().getResponsetime());
			assertEquals(2, new MRUList("PROTSYM").GetNames().length);
			// The list size is written to the workspace's instance-scope file, and the connect
			// timeout to the configuration-scope file.
			Path workspace = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath();
			assertTrue(Files.readString(workspace.resolve(".metadata/.plugins/org.eclipse.core.runtime/.settings/com.ca.intertest.prefs"))
					.contains("PROTSYM.MAX_MRU=2"));
			Path configuration = Path.of(Platform.getConfigurationLocation().getURL().toURI());
			assertTrue(Files.readString(configuration.resolve(".settings/com.ca.intertest.prefs"))
					.contains("DEFAULT_SERVER_CONNECT_TIMEOUT=4321"));

			dialog = preferences();
			// The clear option is taken as the first check box with no text; the loop stops there.
			for (Button button : controls(((IDialogPage) dialog.getSelectedPage()).getControl(), Button.class, new ArrayList<>()))
				if (button.getText().isEmpty() && (button.getStyle() & SWT.CHECK) != 0) {
					button.setSelection(true); // the first check box: clear the recent list
					button.notifyListeners(SWT.Selection, new Event());
					break;
				}
			press(dialog.getShell(), "Apply and Close");
			assertEquals(0, new MRUList("PROTSYM").GetNames().length);
		} finally {
			ServerList.getInstance().setConnecttime(10000);
			ServerList.getInstance().setResponsetime(30000);
			for (String key : new String[] { "DEFAULT_SERVER_CONNECT_TIMEOUT", "DEFAULT_SERVER_RESPONSE_TIMEOUT",
					"PROTSYM.MAX_MRU", "PROTSYM.MRU" })
				store.setToDefault(key);
			store.save();
			ConfigurationScope.INSTANCE.getNode("com.ca.intertest").flush();
		}
	}

	@Test
	void documentationCommandRunsItsHandler() throws Exception {
		// Builds the bookshelf command with its single parameter, bookshelf.BATCH.
		ParameterizedCommand command = ParameterizedCommand.generateCommand(
				window().getService(ICommandService.class).getCommand("com.ca.intertest.commands.openBookshelf"),
				Map.of("bookshelf", "bookshelf.BATCH"));
		Shell workbench = window().getShell();
		// without a browser under Xvfb the platform reports it in a dialog: close it
		Runnable stop = answer(shell -> shell != workbench && shell.getData() instanceof Window, Shell::close);
		try {
			window().getService(IHandlerService.class).executeCommand(command, null);
			// Pumps events for one second, so work the handler queued runs and any dialog it
			// opened gets closed.
			for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end;)
				if (!Display.getCurrent().readAndDispatch())
					Thread.sleep(20);
		} finally {
			// Stops the polling, whether or not a dialog appeared.
			stop.run();
		}
	}

	@Test
	void wizardRefusesAnEmptyNameADigitlessPortAndADuplicateName() throws Exception {
		// A server named SJTDUP already exists, so the duplicate check has something to match.
		standIn.defineServer("SJTDUP");
		ServerWizard wizard = new ServerWizard();
		IntertestWizardDialog dialog = new IntertestWizardDialog(window().getShell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			WizardPage page = (WizardPage) wizard.getStartingPage();
			List<Text> fields = texts(page.getControl());
			// An empty name makes the page incomplete with error ServerWizardPage_1.
			fields.get(0).setText("");
			assertFalse(page.isPageComplete());
			assertEquals(Messages.ServerWizardPage_1, page.getErrorMessage());

			fields.get(0).setText("SJTX");
			// Clearing first means the port field holds only what is typed next. "80a" is dropped
			// whole, leaving it empty with error ServerWizardPage_10.
			fields.get(2).setText("");
			fields.get(2).setText("80a");
			assertEquals("", fields.get(2).getText());
			assertFalse(page.isPageComplete());
			assertEquals(Messages.ServerWizardPage_10, page.getErrorMessage());

			fields.get(2).setText("8080");
			// The lower-case name still collides with SJTDUP, so the duplicate check ignores case.
			fields.get(0).setText("sjtdup");
			assertFalse(page.isPageComplete());
			assertEquals(Messages.ServerWizardPage_12, page.getErrorMessage());
		} finally {
			// Closes the dialog even when an assertion fails, since it was opened without
			// blocking.
			dialog.close();
		}
	}
}
