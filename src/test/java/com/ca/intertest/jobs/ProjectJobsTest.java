/*
 * Drives the plug-in's project, listing and item features through their real wizards, editors,
 * views and actions, against one StandInProcess started for the whole class. Dialogs are opened
 * without blocking, so the test fills and clicks their widgets itself on the UI thread. Each test
 * records the dialogs and projects it creates in the instance lists, and cleanUp closes and
 * deletes them. The project helper builds a project and its debug session the way the project
 * wizard leaves them. The fetch helper then loads a member's listing from the server's PROTSYM
 * into that session, and the remaining tests build on that state.
 */
package com.ca.intertest.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.intertest.IntertestPlugin;
import com.ca.intertest.StandInProcess;
import com.ca.intertest.common.LoadListing;
import com.ca.intertest.common.MRUList;
import com.ca.intertest.common.Member;
import com.ca.intertest.common.Messages;
import com.ca.intertest.common.ResourceProperty;
import com.ca.intertest.common.TreeObject;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.debugCICSSession;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugMarkerGroup;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.server.FileConnection;
import com.ca.intertest.server.FileServer;
import com.ca.intertest.server.ServerList;
import com.ca.intertest.tools.MemberInfo;
import com.ca.intertest.tools.ProtsymMessage;
import com.ca.intertest.ui.lister.ListerEditor;
import com.ca.intertest.ui.views.debugtree.DebugTreeView;
import com.ca.intertest.ui.views.outline.OutlinePage;
import com.ca.intertest.ui.views.outline.OutlineTreeAction;
import com.ca.intertest.wizards.BatchConfigWizard;
import com.ca.intertest.wizards.BatchSettingsWizard;
import com.ca.intertest.wizards.CICSSettingsWizard;
import com.ca.intertest.wizards.ImportListingWizard;
import com.ca.intertest.wizards.IntertestWizardDialog;
import com.ca.intertest.wizards.NewItemWizard;
import com.ca.intertest.wizards.SettingsWizardDialog;
import com.ca.intertest.wizards.projectCICS;

import eclipse.junit.ui.UIThread;
import eclipse.junit.ui.Workbench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.ShowInContext;
import org.eclipse.ui.views.contentoutline.ContentOutline;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Projects, listings and items (issue 12), driven through the wizards and actions against the stand-in. */
@UIThread
class ProjectJobsTest {

	/**
	 * Data set queried for member lists; the tests expect it to hold CUSTINQ, PAYCALC and TAXCALC,
	 * in that order.
	 */
	private static final String PROTSYM = "STANDIN.PROTSYM"; //$NON-NLS-1$

	/**
	 * Shared by every test: created in startStandIn and closed in stopStandIn.
	 */
	private static StandInProcess standin;
	/**
	 * The FileServer defined on the shared process under the name PROJECTJOBS; each project and
	 * connection in this class points at it.
	 */
	private static FileServer server;
	/**
	 * Everything added here is deleted in cleanUp, with its contents, whether the test passed or
	 * failed.
	 */
	private final List<IProject> projects = new ArrayList<IProject>();
	private final List<IntertestWizardDialog> dialogs = new ArrayList<IntertestWizardDialog>();

	@BeforeAll
	static void startStandIn() throws Exception {
		standin = new StandInProcess();
		server = standin.defineServer("PROJECTJOBS"); //$NON-NLS-1$
	}

	@AfterAll
	static void stopStandIn() {
		// The server is removed from the shared ServerList before the process closes, so the list
		// keeps no entry for a process that is gone.
		ServerList.getInstance().removeServerElement(server);
		standin.close();
	}

	/**
	 * The order matters: dialogs close first, then editors close without saving (false), then
	 * projects are deleted with force and content deletion.
	 */
	@AfterEach
	void cleanUp() throws Exception {
		for (IntertestWizardDialog dialog : dialogs)
			dialog.close();
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		for (IProject project : projects)
			project.delete(true, true, null);
	}

	/**
	 * The dialog is recorded before opening, so cleanUp closes it even if open throws.
	 * setBlockOnOpen(false) makes open return at once, so the caller can drive its widgets.
	 */
	private IntertestWizardDialog open(IntertestWizardDialog dialog) {
		dialogs.add(dialog);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	private IntertestWizardDialog open(IWizard wizard) {
		// Parents the wizard's dialog on the active workbench window's shell.
		return open(new IntertestWizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard));
	}

	/**
	 * Walks the widget tree depth first, a parent before its children and children in getChildren
	 * order. Index lookups such as texts.get(0) therefore depend on the order in which a page
	 * creates its widgets.
	 */
	private static <T extends Control> List<T> find(Control control, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(control))
			found.add(type.cast(control));
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				found.addAll(find(child, type));
		return found;
	}

	/**
	 * Returns the first button in tree order whose text equals the label exactly, mnemonic
	 * ampersands included. A missing label fails the test with that label.
	 */
	private static Button button(Control control, String text) {
		for (Button button : find(control, Button.class))
			if (text.equals(button.getText()))
				return button;
		throw new AssertionError("no button " + text); //$NON-NLS-1$
	}

	/** Sets a check box or radio button as a click does. */
	private static void click(Button button, boolean selected) {
		// setSelection alone sends no Selection event in SWT, so the page's listeners are notified
		// by hand. SWT builds the event itself when null is passed.
		button.setSelection(selected);
		button.notifyListeners(SWT.Selection, null);
	}

	/** A debug project with its session on the stand-in, as the project wizard leaves it. */
	private debugSession project(String name, boolean cics) throws Exception {
		// The nanoTime suffix gives each call a fresh project name, so leftovers from another run
		// cannot collide.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name + System.nanoTime());
		// Registered before create, so cleanUp deletes the project even if a later step throws.
		projects.add(project);
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		// Every project gets the common nature; the second nature is CICS or batch, chosen by the
		// flag.
		description.setNatureIds(new String[] { "com.ca.intertest.natures.intertest", //$NON-NLS-1$
				cics ? "com.ca.intertest.natures.cics" : "com.ca.intertest.natures.batch" }); //$NON-NLS-1$ //$NON-NLS-2$
		project.setDescription(description, null);
		ResourceProperty store = ResourceProperty.getStore(project);
		store.setValue("com.ca.intertest.server", server.getUUIDString()); //$NON-NLS-1$
		// A batch project gets an empty APPLID.
		store.setValue("com.ca.intertest.applid", cics ? "CICSTS61" : ""); //$NON-NLS-1$ //$NON-NLS-2$
		// The server UUID and APPLID are saved to the project's store before the session is
		// registered.
		store.save();
		Debug.getInstance().addDebugSession(project);
		return Debug.getInstance().getSession(project);
	}

	/** Lists the stand-in's PROTSYM through the plug-in's FileConnection and loads one member's listing. */
	private static debugFile fetch(debugSession session, String name) throws Exception {
		// Opens a separate connection to the shared server; connect(true) is the same call the
		// listing test uses.
		FileConnection connection = new FileConnection(server);
		connection.connect(true);
		ProtsymMessage protsym = (ProtsymMessage) connection.getMembers(PROTSYM).getMessage(1);
		// Only the member whose name matches is loaded. If none matches, nothing is loaded and the
		// session is asked for a file it may not have; the import test shows getFile returns null
		// for a member that was not loaded.
		for (MemberInfo info : protsym.getMembers())
			if (info.getMember().equals(name))
				new LoadListing(connection, new Member(protsym, info), session, null).run();
		return session.getFile(name);
	}

	@Test
	void cicsProjectWizardCreatesTheProjectItsStoreAndSession() throws Exception {
		// A unique name, since the wizard itself creates the project.
		String name = "JOBSCICS" + System.nanoTime(); //$NON-NLS-1$
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// Registered before the wizard runs, so cleanUp deletes what performFinish creates.
		projects.add(project);
		projectCICS wizard = new projectCICS();
		wizard.init(PlatformUI.getWorkbench(), server.getName(), name);
		open(wizard);
		List<Text> texts = find(wizard.getStartingPage().getControl(), Text.class); // name, location, APPLID
		// With the name field empty the wizard must refuse to finish.
		texts.get(0).setText(""); //$NON-NLS-1$
		assertFalse(wizard.canFinish());
		texts.get(0).setText(name);
		// The APPLID is taken as the last Text, whatever number of fields come before it.
		texts.get(texts.size() - 1).setText("CICSTS61"); //$NON-NLS-1$
		assertTrue(wizard.canFinish());
		assertTrue(wizard.performFinish());

		assertTrue(project.hasNature("com.ca.intertest.natures.intertest")); //$NON-NLS-1$
		assertTrue(project.hasNature("com.ca.intertest.natures.cics")); //$NON-NLS-1$
		ResourceProperty store = ResourceProperty.getStore(project);
		assertEquals("CICS", store.getString("PROJECT_TYPE")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(server.getUUIDString(), store.getString("com.ca.intertest.server")); //$NON-NLS-1$
		assertEquals("CICSTS61", store.getString("com.ca.intertest.applid")); //$NON-NLS-1$ //$NON-NLS-2$
		// assertInstanceOf returns the session already cast, so getServer can be checked on it
		// directly.
		debugCICSSession session = assertInstanceOf(debugCICSSession.class, Debug.getInstance().getSession(project));
		assertEquals(server, session.getServer());
		DebugTreeView tree = (DebugTreeView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView("com.ca.intertest.ui.views.debug"); //$NON-NLS-1$
		// show returns true when the debug tree view can reveal the new session.
		assertTrue(tree.show(new ShowInContext(session, null)));
	}

	@Test
	void importWizardListsTheProtsymSortsAndLoadsTheCheckedMembers() throws Exception {
		debugSession session = project("JOBSIMPORT", false); //$NON-NLS-1$
		ImportListingWizard wizard = new ImportListingWizard();
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(session.getResource()));
		open(wizard);
		Control page = wizard.getStartingPage().getControl();
		Combo protsym = null;
		// The read-only combo picks the server by its name, and the editable combo is the PROTSYM
		// name field. If the page had no editable combo, protsym would stay null.
		for (Combo combo : find(page, Combo.class))
			if ((combo.getStyle() & SWT.READ_ONLY) != 0)
				combo.select(combo.indexOf(server.getName()));
			else
				protsym = combo;
		// only data set name characters get in, upper-cased
		protsym.setText("standin/protsym"); //$NON-NLS-1$
		// The slash makes the page drop the whole text, so the field ends up empty.
		assertEquals("", protsym.getText()); //$NON-NLS-1$
		protsym.setText("standin.protsym"); //$NON-NLS-1$
		assertEquals(PROTSYM, protsym.getText());
		// Pressing the list button fills the table with the PROTSYM's members.
		button(page, Messages.ImportListingPage_28).notifyListeners(SWT.Selection, null);

		Table table = find(page, Table.class).get(0);
		List<String> names = new ArrayList<String>();
		for (TableItem item : table.getItems())
			names.add(item.getText(0));
		// Rows start in name order, and column 3 holds the member's language.
		assertEquals(Arrays.asList("CUSTINQ", "PAYCALC", "TAXCALC"), names); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("COBOL", table.getItem(0).getText(3)); //$NON-NLS-1$
		// Clicking the header labelled ImportListingPage_2 re-sorts the rows; afterwards TAXCALC
		// comes first.
		for (TableColumn column : table.getColumns())
			if (column.getText().equals(Messages.ImportListingPage_2))
				column.notifyListeners(SWT.Selection, null);
		assertEquals("TAXCALC", table.getItem(0).getText(0)); //$NON-NLS-1$
		// With no member checked, finishing is refused.
		assertFalse(wizard.canFinish());

		// After the re-sort, rows 0 and 1 are TAXCALC and PAYCALC, which the asserts after
		// performFinish confirm; CUSTINQ stays unchecked.
		table.getItem(0).setChecked(true);
		table.getItem(1).setChecked(true);
		assertTrue(wizard.canFinish());
		Text folder = find(page, Text.class).get(0);	// the destination folder: none, or one that does not exist
		String destination = folder.getText();
		// An empty destination and a folder that does not exist must each block finishing; the
		// value tried is passed as the assertion message.
		for (String missing : new String[] { "", destination + "/NOSUCHFOLDER" }) { //$NON-NLS-1$ //$NON-NLS-2$
			folder.setText(missing);
			assertFalse(wizard.canFinish(), missing);
		}
		// Putting back the page's own destination makes finishing possible again.
		folder.setText(destination);
		assertTrue(wizard.canFinish());
		assertTrue(wizard.performFinish());
		IProject project = (IProject) session.getResource();
		// The import writes PAYCALC.intertest into the project root and loads only the two checked
		// members into the session.
		assertTrue(project.getFile("PAYCALC.intertest").exists()); //$NON-NLS-1$
		assertNotNull(session.getFile("TAXCALC")); //$NON-NLS-1$
		assertNotNull(session.getFile("PAYCALC")); //$NON-NLS-1$
		assertNull(session.getFile("CUSTINQ")); //$NON-NLS-1$
		// The recent-names list for PROTSYM starts with the data set just used.
		assertEquals(PROTSYM, new MRUList("PROTSYM").GetNames()[0]); //$NON-NLS-1$
	}

	@Test
	void listingFetchedFromTheStandInBrowsesReadOnlyWithItsOutline() throws Exception {
		debugSession session = project("JOBSLISTER", false); //$NON-NLS-1$
		FileConnection connection = new FileConnection(server);
		connection.connect(true);
		// The same query that fetch makes, done here so the member order can be asserted.
		ProtsymMessage protsym = (ProtsymMessage) connection.getMembers(PROTSYM).getMessage(1);
		List<String> members = new ArrayList<String>();
		for (MemberInfo info : protsym.getMembers())
			members.add(info.getMember());
		assertEquals(Arrays.asList("CUSTINQ", "PAYCALC", "TAXCALC"), members); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		debugFile file = fetch(session, "PAYCALC"); //$NON-NLS-1$

		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// Opens the fetched file with the lister editor's id rather than the default editor.
		ListerEditor editor = (ListerEditor) page.openEditor(new FileEditorInput((IFile) file.getResource()),
				"com.ca.intertest.ui.lister"); //$NON-NLS-1$
		assertTrue(editor.getDocument().get().contains("PROGRAM-ID. PAYCALC.")); //$NON-NLS-1$
		assertFalse(editor.isEditable());
		// The outline view is shown, then the editor is activated and events are processed, so the
		// outline builds its page for this editor.
		ContentOutline outline = (ContentOutline) page.showView(IPageLayout.ID_OUTLINE);
		page.activate(editor);
		Workbench.processEvents();
		OutlinePage outlinePage = assertInstanceOf(OutlinePage.class, outline.getCurrentPage());
		// Any OutlineTreeAction on the toolbar not labelled as expand is taken as collapse; if
		// several are present, the last one wins.
		OutlineTreeAction expand = null, collapse = null;
		for (IContributionItem item : outlinePage.getSite().getActionBars().getToolBarManager().getItems())
			if (item instanceof ActionContributionItem && ((ActionContributionItem) item).getAction() instanceof OutlineTreeAction) {
				OutlineTreeAction action = (OutlineTreeAction) ((ActionContributionItem) item).getAction();
				if (action.getText().equals(Messages.OutlinePage_label_expand_action))
					expand = action;
				else
					collapse = action;
			}
		TreeViewer viewer = outlinePage.getTreeViewer();

		// Expanding all nodes first makes the nested data item reachable in the viewer.
		expand.run();
		assertTrue(viewer.getExpandedElements().length > 0);
		// Searches the content provider's tree for the node named "05 WS-HOURS".
		TreeObject hours = find((ITreeContentProvider) viewer.getContentProvider(), viewer.getInput(), "05 WS-HOURS"); //$NON-NLS-1$
		assertNotNull(hours);
		// Selecting the outline node moves the editor's selection to its source line. In that line
		// the level and name are separated by two spaces, as the assert shows.
		viewer.setSelection(new StructuredSelection(hours));
		ITextSelection selection = (ITextSelection) editor.getSelectionProvider().getSelection();
		assertTrue(selection.getText().trim().startsWith("05  WS-HOURS"), selection.getText()); //$NON-NLS-1$
		// Collapse must leave no element expanded.
		collapse.run();
		assertEquals(0, viewer.getExpandedElements().length);
	}

	/**
	 * The root input is not a TreeObject, so its top nodes come from getElements; below that,
	 * getChildren is used. The search is depth first and returns the first name match, or null.
	 * Every child is cast to TreeObject.
	 */
	private static TreeObject find(ITreeContentProvider content, Object parent, String name) {
		for (Object child : parent instanceof TreeObject ? content.getChildren(parent) : content.getElements(parent)) {
			TreeObject found = name.equals(((TreeObject) child).getName()) ? (TreeObject) child : find(content, child, name);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Opens the item wizard on the session, picks the item type and types the names. */
	private NewItemWizard newItems(debugSession session, String type, String names) {
		NewItemWizard wizard = new NewItemWizard();
		wizard.init(session);
		open(wizard);
		Control page = wizard.getStartingPage().getControl();
		for (Button radio : find(page, Button.class))
			if ((radio.getStyle() & SWT.RADIO) != 0)
				click(radio, radio.getText().equals(type));
		find(page, Text.class).get(0).setText(names);
		return wizard;
	}

	@Test
	void newItemWizardAddsAProgramATerminalAndATransaction() throws Exception {
		debugSession session = project("JOBSITEMS", true); //$NON-NLS-1$
		// Nine characters are refused. The error names the item in upper case, so the page
		// upper-cases what is typed.
		NewItemWizard wizard = newItems(session, Messages.NewItemPage_6, "custinq longname9"); //$NON-NLS-1$
		assertFalse(wizard.canFinish());
		assertTrue(wizard.getStartingPage().getErrorMessage().contains("LONGNAME9")); //$NON-NLS-1$

		// Each call opens a new dialog; the earlier ones stay open until cleanUp closes them.
		wizard = newItems(session, Messages.NewItemPage_6, "custinq"); //$NON-NLS-1$
		assertTrue(wizard.performFinish());
		assertTrue(newItems(session, Messages.NewItemPage_7, "t001").performFinish()); //$NON-NLS-1$
		assertTrue(newItems(session, Messages.NewItemPage_8, "cinq").performFinish()); //$NON-NLS-1$
		// A program is kept under its upper-cased name, a terminal under the $TERM_ prefix and a
		// transaction under $TRAN_. Each new item is flagged for monitoring.
		for (String item : new String[] { "CUSTINQ", "$TERM_T001", "$TRAN_CINQ" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			debugFile file = session.getFile(item);
			assertNotNull(file, item);
			assertTrue(file.isMonitor(), item);
		}
	}

	@Test
	void batchConfigWizardKeepsMonitorEntryBreakAndDataMonitor() throws Exception {
		debugSession session = project("JOBSCONFIG", false); //$NON-NLS-1$
		debugFile file = fetch(session, "PAYCALC"); //$NON-NLS-1$
		BatchConfigWizard wizard = new BatchConfigWizard(file);
		open(wizard);
		// Exactly four check boxes are expected, in the order given in the comment.
		List<Button> boxes = find(wizard.getStartingPage().getControl(), Button.class); // monitor, entry, CALL, data monitor
		assertEquals(4, boxes.size());
		// With no box checked, finishing is refused.
		assertFalse(wizard.canFinish());
		// Checks monitor, entry and data monitor; the CALL box (index 2) stays unchecked.
		click(boxes.get(0), true);
		click(boxes.get(1), true);
		click(boxes.get(3), true);
		assertTrue(wizard.performFinish());

		assertTrue(file.isMonitor());
		assertTrue(file.isDataMonitor());
		// The first marker is the entry break and ends up enabled; the second, for CALL, ends up
		// disabled.
		assertTrue(debugMarkerGroup.LoadMarkers(file).getChildren()[0].isEnabled());
		assertFalse(debugMarkerGroup.LoadMarkers(file).getChildren()[1].isEnabled());
	}

	@Test
	void sessionSettingsAreKeptAndTheCicsApplidIsCheckedWithTheStandIn() throws Exception {
		// The cast holds because the project was made with the CICS nature.
		debugCICSSession session = (debugCICSSession) project("JOBSSETTINGS", true); //$NON-NLS-1$
		CICSSettingsWizard wizard = new CICSSettingsWizard(session, true);
		open(new SettingsWizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard));
		List<Text> texts = find(wizard.getStartingPage().getControl(), Text.class); // APPLID, user, terminal
		// An APPLID that is not known on the server makes performSubmit fail, puts the APPLID in
		// the page's error and leaves the session's APPLID unchanged.
		texts.get(0).setText("CICSBAD1"); //$NON-NLS-1$
		texts.get(1).setText("devuser"); //$NON-NLS-1$
		texts.get(2).setText("t001"); //$NON-NLS-1$
		assertFalse(wizard.performSubmit());
		assertTrue(wizard.getStartingPage().getErrorMessage().contains("CICSBAD1")); //$NON-NLS-1$
		assertEquals("CICSTS61", session.getApplID()); //$NON-NLS-1$

		texts.get(0).setText("CICSTS61"); //$NON-NLS-1$
		// Once submitted, the user and terminal are stored upper-cased.
		assertTrue(wizard.performSubmit());
		assertEquals("DEVUSER", session.getStore().getString("userid")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("T001", session.getStore().getString("termid")); //$NON-NLS-1$ //$NON-NLS-2$

		debugSession batch = project("JOBSBATCHSETTINGS", false); //$NON-NLS-1$
		BatchSettingsWizard batchWizard = new BatchSettingsWizard(batch, false);
		open(new SettingsWizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), batchWizard));
		Control page = batchWizard.getStartingPage().getControl();
		// The first Text is the conversion data set, stored upper-cased with its member in
		// parentheses kept.
		find(page, Text.class).get(0).setText("devuser.jcl(payrun)"); //$NON-NLS-1$
		// Only the editable combo takes the PROTSYM name; read-only combos are left alone.
		for (Combo combo : find(page, Combo.class))
			if ((combo.getStyle() & SWT.READ_ONLY) == 0)
				combo.setText("END.PROTSYM"); //$NON-NLS-1$
		// The labelled boxes set settingsForceASM on and settingsNotifyEOJ off.
		click(button(page, Messages.BatchSettingsPage_3), true);
		click(button(page, Messages.BatchSettingsPage_4), false);
		assertTrue(batchWizard.performFinish());
		assertEquals("DEVUSER.JCL(PAYRUN)", batch.getStore().getString("settingsConvertDSN")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("END.PROTSYM", batch.getStore().getString("protsymEndevor")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(batch.getStore().getBoolean("settingsForceASM")); //$NON-NLS-1$
		assertFalse(batch.getStore().getBoolean("settingsNotifyEOJ")); //$NON-NLS-1$
	}

	@Test
	void monitorActionFlipsTheFlagAndItsIcon() throws Exception {
		debugSession session = project("JOBSMONITOR", false); //$NON-NLS-1$
		debugFile file = fetch(session, "TAXCALC"); //$NON-NLS-1$
		DebugTreeView tree = (DebugTreeView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView("com.ca.intertest.ui.views.debug"); //$NON-NLS-1$
		// Lets the debug view fill its tree before the file is revealed in it.
		Workbench.processEvents();
		assertTrue(tree.show(new ShowInContext(file, null)));
		// Stays null if no toolbar item has the monitor id; run would then throw.
		IAction monitor = null; // the Monitor button of the view's tool bar
		for (IContributionItem item : tree.getViewSite().getActionBars().getToolBarManager().getItems())
			if ("com.ca.intertest.debug.monitor".equals(item.getId())) //$NON-NLS-1$
				monitor = ((ActionContributionItem) item).getAction();
		ImageRegistry images = IntertestPlugin.getDefault().getImageRegistry();
		assertFalse(file.isMonitor());
		// While the file is not monitored, the action shows MONITOR_ON_ICON; after one run the
		// flag is set and the icon is MONITOR_OFF_ICON.
		assertEquals(images.getDescriptor("MONITOR_ON_ICON"), monitor.getImageDescriptor()); //$NON-NLS-1$
		monitor.run();
		Workbench.processEvents();
		assertTrue(file.isMonitor());
		assertEquals(images.getDescriptor("MONITOR_OFF_ICON"), monitor.getImageDescriptor()); //$NON-NLS-1$
	}
}
