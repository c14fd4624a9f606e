/*
 * Opens the server wizard and the batch project wizard in a non-blocking dialog on the UI thread,
 * finishes them, and checks the new ServerList entry, project natures and debug session. Names end
 * with System.nanoTime, so entries or projects left by an earlier run do not clash. The finally
 * blocks close the dialog and remove whatever finishing created.
 */
package com.ca.intertest.wizards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.server.ServerElement;
import com.ca.intertest.server.ServerList;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import eclipse.junit.ui.UIThread;

@UIThread
class WizardsTest {

	/**
	 * With blockOnOpen off, open returns at once instead of running a modal event loop on the UI
	 * thread where the test itself runs.
	 */
	private static IntertestWizardDialog open(IWizard wizard) {
		IntertestWizardDialog dialog = new IntertestWizardDialog(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/**
	 * A depth-first walk that collects Text widgets in child order. The test relies on that order:
	 * name, host, port, then user.
	 */
	private static void texts(Control control, List<Text> found) {
		if (control instanceof Text)
			found.add((Text) control);
		else if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				texts(child, found);
	}

	@Test
	void serverWizardFinishesIntoANewServerListEntry() {
		String name = "WIZTEST" + System.nanoTime();
		ServerWizard wizard = new ServerWizard();
		IntertestWizardDialog dialog = open(wizard);
		try {
			List<Text> fields = new ArrayList<>(); // name, host, port, user
			// The page's control is read directly, so the fields are found without knowing the
			// page class.
			texts(wizard.getStartingPage().getControl(), fields);
			fields.get(0).setText(name);
			fields.get(1).setText("localhost");
			// The port is typed as text, and after finishing it is expected to be stored as the
			// int 1.
			fields.get(2).setText("1");
			assertTrue(wizard.canFinish());
			assertTrue(wizard.performFinish());
			ServerElement server = ServerList.getInstance().getServer(name);
			assertNotNull(server);
			assertEquals("localhost", server.getHostname());
			assertEquals(1, server.getPort());
		} finally {
			dialog.close();
			// The entry is looked up again by name, so cleanup also works when an assertion failed
			// before the local server variable was set.
			ServerElement server = ServerList.getInstance().getServer(name);
			if (server != null) {
				ServerList.getInstance().removeServerElement(server);
				ServerList.save();
			}
		}
	}

	@Test
	void projectBatchCreatesABatchProjectWithItsSession() throws Exception {
		String name = "WizardsTestBatch" + System.nanoTime();
		projectBatch wizard = new projectBatch();
		// The name given to init is then used to look the project up, and the assertions show that
		// finishing creates a project with that name.
		wizard.init(PlatformUI.getWorkbench(), "", name);
		IntertestWizardDialog dialog = open(wizard);
		// The handle is taken before finishing, so the finally block can delete the project
		// whichever assertion fails.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		try {
			assertTrue(wizard.canFinish());
			assertTrue(wizard.performFinish());
			assertTrue(project.hasNature("com.ca.intertest.natures.intertest"));
			assertTrue(project.hasNature("com.ca.intertest.natures.batch"));
			debugSession session = Debug.getInstance().getSession(project);
			assertNotNull(session);
			// The session Debug keeps for the new project is expected to exist and to be a batch
			// session.
			assertTrue(session.isBatch());
		} finally {
			dialog.close();
			project.delete(true, true, null);
		}
	}
}
