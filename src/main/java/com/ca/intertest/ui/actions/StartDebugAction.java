/*
 * Starts a debug session for the project picked in the debug tree view. selectionChanged stores
 * the selection, replacing it with a selection of the owning project when the action can start,
 * and sets the enabled state and tooltip. run turns that selection into a debugSession and checks
 * the server and its configuration. It then calls promptForSettings, which may show warnings and
 * the settings wizard, and on SUBMIT launches a CICS or batch setup job. A background thread waits
 * for that job and then refreshes the tree on the UI thread. The methods share the selected,
 * session, view, viewer and shell fields, so run depends on init and selectionChanged having
 * filled them first.
 */
package com.ca.intertest.ui.actions;

import com.ca.intertest.common.IT_TreeItem;
import com.ca.intertest.common.Logger;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.DebugBatchSessionSetup;
import com.ca.intertest.debug.DebugCICSSessionSetup;
import com.ca.intertest.debug.DebugSessionSetup;
import com.ca.intertest.debug.IDebug;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.dialogs.IT_ErrorDialog;
import com.ca.intertest.tools.HexUtil;
import com.ca.intertest.ui.views.debugtree.DebugTreeView;
import com.ca.intertest.wizards.BatchSettingsWizard;
import com.ca.intertest.wizards.CICSSettingsWizard;
import com.ca.intertest.wizards.SettingsWizardDialog;
import com.ca.testingtools.common.TTException;
import com.ca.testingtools.ui.dialogs.TT_ErrorDialog;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * This class manages the "start debugging" action.
 * It is directly associated with the debugSession object for a given project.
 */
public final class StartDebugAction implements IViewActionDelegate, IWorkbenchWindowActionDelegate {

    static final String cacopyright = "Copyright \ufffd 2017 CA";
    /**
     * Set in run just before promptForSettings, which uses it as the parent of the settings
     * wizard.
     */
    Shell shell;
    /**
     * Null when the view passed to init is not a DebugTreeView; the refresh after launch is then
     * skipped.
     */
    protected TreeViewer viewer;
    /**
     * Null after an empty selection or when the debug view is missing, and run then only disables
     * the action.
     */
    protected IStructuredSelection selected;
    /**
     * Set by run before promptForSettings, which reads its store, server and monitored files.
     */
    protected debugSession session = null;
    protected IViewPart view = null;
    private static final String ERROR_TTSERVER_NOTSET = com.ca.intertest.common.Messages.StartDebugAction_0;
    private static final String ERROR_TTSERVER_NOTSET_REASON = com.ca.intertest.common.Messages.StartDebugAction_13;

    public void dispose() {
    }

    public void init(IViewPart v) {
        if (v instanceof DebugTreeView) {
            DebugTreeView debugtreeview = (DebugTreeView) v;
            viewer = debugtreeview.getTreeViewer();
        } else {
            viewer = null;
        }
        this.view = v;
    }

    public void init(IWorkbenchWindow window) {
    }

    public void run(IAction action) {

        // With no view yet, run opens the debug view, wires it through init and disables the
        // action, then returns without starting anything; a later selection change re-enables it.
        if (view == null) {
            try {
                IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                IWorkbenchPage page = window.getActivePage();
                init(page.showView("com.ca.intertest.ui.views.debug"));
                action.setEnabled(false);
            } catch (PartInitException e) {
                Logger.loggit(e);
            }
            return;
        }

        if (selected == null) {
            action.setEnabled(false);
            return;
        }

        shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

        // Only the first element counts, and a tree item is lifted to its root's object, so any
        // node under a project resolves to the same root object.
        Object obj = selected.getFirstElement();
        if (obj instanceof IT_TreeItem) {
            IT_TreeItem root = ((IT_TreeItem) obj).getRoot();
            if (root != null) {
                obj = root.getObj();
            }
        }

        if (obj instanceof IResource) {
            // getSession may return null for a resource, and then nothing is started.
            session = Debug.getInstance().getSession((IResource) obj);
            if (session == null) {
                return;
            }
        } else if (obj instanceof debugSession) {
            session = (debugSession) obj;
        } else {
            // logic error
            return;
        }

        // Preliminary check: is the server name set properly?
        if (session.getServer() == null) {
            // A session without a server cannot start, so an error dialog is shown and nothing is
            // launched.
            TT_ErrorDialog.openError(null, "CA InterTest for CICS", ERROR_TTSERVER_NOTSET, new TTException(ERROR_TTSERVER_NOTSET_REASON));
            return;
        }

        //Check CAVHCONF configuration
        try {
            // A false result and a TTException from the check are both reported for the session's
            // kind (CICS or batch), and both stop the launch.
            if (!session.getServer().isEnabled(session.isCICS())) {
                session.getServer().reportCavhconfError(session.isCICS());
                return;
            }
        } catch (TTException ttext) {
            session.getServer().reportCavhconfError(session.isCICS(), ttext);
            return;
        }

        if (session.isDebugging()) {
            // clicked the Stop option
        } else {
            // clicked the Start option

            // determines if wizard action is needed
            int result = promptForSettings();

            // able to open dialog;
            // if wizard was performed, user clicked OK,
            // possibly after entering/editing session settings
            if (result == SettingsWizardDialog.SUBMIT) {
                try {
                    // The setup class follows the session kind; launch returns the job whose end
                    // is awaited below.
                    DebugSessionSetup dsession = session.isCICS() ? new DebugCICSSessionSetup(session) : new DebugBatchSessionSetup(session);
                    final Job debugJob = dsession.launch();
                    // the selection launched: the field is cleared when the tree selection is
                    final IStructuredSelection launched = selected;
                    // Joining in a separate thread keeps the UI responsive while the job runs. The
                    // tree refresh must be posted back with asyncExec because viewer calls belong
                    // on the display thread.
                    final Thread refreshThread = new Thread(new Runnable() {

                        public void run() {
                            try {
                                // An interrupt only ends the wait early; the refresh is still
                                // posted.
                                debugJob.join();
                            } catch (InterruptedException e) {
                                // ignore
                            }
                            Display.getDefault().asyncExec(new Runnable() {

                                public void run() {
                                    if (viewer != null) {
                                        // Refreshes the launched selection and its project element
                                        // with labels, then reselects it so the tree shows the new
                                        // session state.
                                        viewer.refresh(launched, true);
                                        viewer.refresh(launched.getFirstElement(), true);
                                        viewer.setSelection(launched);
                                    }
                                }
                            });

                        }
                    }, com.ca.intertest.common.Messages.StartDebugAction_14);
                    refreshThread.start();
                } catch (Exception e) {
                    // Any exception from building or launching the setup is logged and shown, and
                    // no refresh thread is started.
                    String msg = HexUtil.getErrorText(e);
                    Logger.loggit(e);
                    IT_ErrorDialog.openError(32, com.ca.intertest.common.Messages.StartDebugAction_Title, msg, e);
                }
            }
        }
    }

    public void selectionChanged(IAction action, ISelection selection) {

        // Update start/stop status and options when selection changes,
        // including initial view launch (selection is empty).

        if (selection.isEmpty()) {
            selected = null;
            action.setEnabled(false);
            return;
        }

        // Retrieve the debug view
        view = getView();
        if (view == null) {
            selected = null;
            action.setEnabled(false);
            return;
        }

        boolean enabled = false;
        debugSession session = null;
        Object obj = null;

        if (selection instanceof IStructuredSelection) {

            selected = (IStructuredSelection) selection;
            obj = selected.getFirstElement();

            if (obj instanceof IT_TreeItem) {
                IT_TreeItem root = ((IT_TreeItem) obj).getRoot();
                if (root != null) {
                    obj = root.getObj();
                }
            }

            // Only IDebug objects can enable the action. The session is looked up by the
            // resource's project, and the action is enabled only when that session exists and is
            // not already debugging.
            if (obj instanceof IDebug) {

                IProject project = ((IDebug) obj).getResource().getProject();
                session = Debug.getInstance().getSession(project);
                enabled = (session == null) ? false : !session.isDebugging();
            }
        }

        action.setEnabled(enabled);

        if (enabled) {
            // The stored selection becomes the project itself, so run takes the IResource branch
            // and finds the session through getSession.
            selected = new StructuredSelection(((IDebug) obj).getResource().getProject());
            action.setToolTipText(session.isCICS() ? com.ca.intertest.common.Messages.StartDebugAction_2 : com.ca.intertest.common.Messages.StartDebugAction_3);
        } else {
            action.setToolTipText(com.ca.intertest.common.Messages.StartDebugAction_4);
        }
    }

    /**
     * Returns SUBMIT without any dialog when the stored settings are complete and no data monitor
     * warning applies. Otherwise it returns the wizard dialog's result.
     */
    private int promptForSettings() {
        // prompt starts as the negation of the stored settingsShowWizard flag; the checks below
        // can only turn it on.
        boolean prompt = !session.getStore().getBoolean("settingsShowWizard");
        int rc = 0;

        if (!prompt) {

            if (session.getServer() == null) {
                prompt = true;
            } else if (session.getServer() == null) {
                prompt = true;
            } else if (session.isBatch()) {
                // For a batch session, a null or empty settingsConvertDSN value forces the wizard.
                String jcl = session.getStore().getString("settingsConvertDSN");
                prompt = ((jcl == null) || (jcl.length() == 0));
            }
        }

        // When the session reports that its data monitor setup is not OK, the monitored files are
        // scanned, and a warning can force the wizard.
        if (!session.isDataMonitorOK()) {
            if (session.isBatch()) {
                // batch debugging - check for data monitor
                boolean datamonitor = false;
                // Batch: any monitored file with data monitor set is enough to show the warning.
                for (debugFile file : session.getMonitored(true)) {
                    if (file.isDataMonitor()) {
                        datamonitor = true;
                        break;
                    }
                }
                if (datamonitor) {
                    prompt = true;
                    String msg = com.ca.intertest.common.Messages.StartDebugAction_5 + com.ca.intertest.common.Messages.StartDebugAction_6
                            + com.ca.intertest.common.Messages.StartDebugAction_7;
                    MessageDialog.openWarning(null, com.ca.intertest.common.Messages.StartDebugAction_8, msg);
                }
            } else {
                // CICS debugging - check for statement trace with data monitor
                boolean statementtrace = false;
                // CICS: a file must have both statement trace and data monitor set to trigger the
                // first warning.
                for (debugFile file : session.getMonitored(true)) {
                    if (file.isStatementTrace()) {
                        if (file.isDataMonitor()) {
                            statementtrace = true;
                            break;
                        }
                    }
                }
                if (statementtrace) {
                    prompt = true;
                    String msg = com.ca.intertest.common.Messages.StartDebugAction_9 + com.ca.intertest.common.Messages.StartDebugAction_10
                            + com.ca.intertest.common.Messages.StartDebugAction_11;
                    MessageDialog.openWarning(null, com.ca.intertest.common.Messages.StartDebugAction_12, msg);
                }

                // In the CICS branch this second warning and the prompt happen whatever the scan
                // found. For example, a CICS session whose data monitor is not OK and that has no
                // traced files still shows one warning and then the wizard.
                prompt = true;
                String format = com.ca.intertest.common.Messages.StartDebugAction_duplicate_warning;
                String msg = String.format(format);
                MessageDialog.openWarning(null, com.ca.intertest.common.Messages.StartDebugAction_12, msg);
            }
        }

        // The wizard matches the session kind, and the caller compares the dialog's open result
        // with SUBMIT.
        if (prompt) {
            SettingsWizardDialog dialog = null;
            if (session.isCICS()) {
                dialog = new SettingsWizardDialog(shell, new CICSSettingsWizard(session, true));
            } else {
                dialog = new SettingsWizardDialog(shell, new BatchSettingsWizard(session, true));
            }
            dialog.create();
            rc = dialog.open();
        } else {
            // Returning SUBMIT without a dialog lets run launch at once with the stored settings.
            rc = SettingsWizardDialog.SUBMIT;
        }

        return rc;
    }

    /**
     * Finds the debug view on the active page, returning null when there is no active page or the
     * view is not open.
     */
    private IViewPart getView() {

        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        IWorkbenchPage page = window.getActivePage();

        if (page != null) {
            return page.findView("com.ca.intertest.ui.views.debug");
        } else {
            return null;
        }
    }
}
