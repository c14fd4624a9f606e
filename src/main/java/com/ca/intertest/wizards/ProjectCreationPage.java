/*
 * Extends the standard new-project page with server, APPLID, PL/I, statement-trace and import
 * options, then creates and sets up the project in finish. createControl adds the extra widgets
 * below the inherited name and location fields. Which widgets exist depends on projtype, and
 * finish reads only those made for that type. finish creates and opens the project with a base
 * nature plus a CICS or batch nature, saves the settings in the project's ResourceProperty store,
 * registers a debug session, and can run the listing import wizard. createControl must have run
 * before finish, since finish reads the widgets.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.IntertestPlugin;
import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.common.ResourceProperty;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.dialogs.IT_ErrorDialog;
import com.ca.intertest.server.FileServer;
import com.ca.intertest.server.ServerList;
import com.ca.intertest.tools.HexUtil;
import com.ca.intertest.tools.ITException;

import java.io.File;
import java.net.URI;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class ProjectCreationPage extends WizardNewProjectCreationPage
{
    static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";

    private Combo serverid;
    private Text cicsapplid;
    private Button pl1;
    private Button getfiles;
    private Button defaultStatementTrace;

    private IWorkbench workbench;
    private StructuredSelection selection = null;
    /**
     * Project type codes. Any value other than CICS is labelled BATCH in projectTypeString and
     * gets the batch nature.
     */
    public static final int CICS = 1;
    public static final int BATCH = 2;
    public static final String PAGE_NAME = Messages.ProjectCreationPage_PageName;
    private IProject project = null;
    /**
     * Server name to preselect in the combo; a name that is not in the list falls back to the none
     * entry at index 0.
     */
    private String defaultFileServer = ""; //$NON-NLS-1$
    private String defaultApplID = ""; //$NON-NLS-1$
    private int projtype = 0;
    private ServerList servers;

    private String projectTypeString;

    
    public ProjectCreationPage(IWorkbench workbench,
            IStructuredSelection selection, int projtype)
    {
        super(PAGE_NAME);

        this.workbench = workbench;
        // Only StructuredSelection instances are kept; any other selection leaves the field null.
        if (selection != null && selection instanceof StructuredSelection)
            this.selection = (StructuredSelection) selection;
        this.projtype = projtype;
        
        this.projectTypeString = projtype == CICS ? "CICS" : "BATCH";  //$NON-NLS-1$ //$NON-NLS-2$

        setTitle(String.format(Messages.ProjectCreationPage_Title, this.projectTypeString));
        setDescription(String.format(Messages.ProjectCreationPage_Description, this.projectTypeString));
        
    }

    public void createControl(Composite parent)
    {
        super.createControl(parent);

        Composite composite = (Composite) this.getControl();
        GridData data;

        Group servergroup = new Group(composite, SWT.NONE);
        GridLayout serverlayout = new GridLayout();
        serverlayout.numColumns = 2;
        servergroup.setLayout(serverlayout);
        servergroup.setText(Messages.SERVER_SETTINGS_TITLE);

        servers = ServerList.getInstance();

        (new Label(servergroup, SWT.NONE)).setText(Messages.ProjectCreationPage_Server);
        serverid = new Combo(servergroup, SWT.DROP_DOWN | SWT.READ_ONLY
                | SWT.BORDER);
        int index = 0;
        // The none entry takes index 0, so server names start at 1, and finish treats index 0 as
        // no server.
        serverid.add(Messages.NONE_SELECTED, index++);
        for (FileServer element : servers.getFileServers())
            serverid.add(element.getName(), index++);
        // Applies any default that was set before the combo existed.
        setDefaultFileServer(defaultFileServer);

        if (projtype == CICS) {
            (new Label(servergroup, SWT.RIGHT)).setText(Messages.ProjectCreationPage_ApplID);
            cicsapplid = new Text(servergroup, SWT.READ_ONLY | SWT.LEFT | SWT.BORDER);
            cicsapplid.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
                    false, false, 1, 1));
            cicsapplid.setEditable(true);
        }
        setDefaultApplID(defaultApplID);

        if (projtype == BATCH) {
            pl1 = new Button(composite, SWT.CHECK | SWT.LEFT);
            pl1.setText(Messages.ProjectCreationPage_pliText);
            data = new GridData();
            pl1.setLayoutData(data);
        }

        if (projtype == CICS) {
            defaultStatementTrace = new Button(composite, SWT.CHECK | SWT.LEFT);
            defaultStatementTrace.setText(Messages.AbstractSettingsPage_9);
            defaultStatementTrace.setSelection(true);
            data = new GridData();
            defaultStatementTrace.setLayoutData(data);
        }

        getfiles = new Button(composite, SWT.CHECK | SWT.LEFT);
        getfiles.setText(Messages.ProjectCreationPage_ImportFiles);
        data = new GridData();
        getfiles.setLayoutData(data);
        getfiles.setEnabled(true);

        // Sets the first completion state once the extra widgets exist, using the validatePage
        // override below.
        setPageComplete(validatePage());
    }

    public boolean finish()
    {
    	URI location = null;
    	if (!useDefaults()) {
    		location = this.getLocationURI();
    	}
        project = getProjectHandle();
        IProjectDescription projectdesc = null;

        String[] natures = { "com.ca.intertest.natures.intertest", "" }; //$NON-NLS-1$
        // There are always two nature ids: the base one and either the CICS one or the batch one.
        natures[1] = (projtype == CICS) ? "com.ca.intertest.natures.cics" : "com.ca.intertest.natures.batch";

        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        projectdesc = workspace.newProjectDescription(project.getName());
        // A null URI, used when the default location is kept, places the project in the workspace
        // location.
        projectdesc.setLocationURI(location);
        projectdesc.setNatureIds(natures);
        int index = serverid.getSelectionIndex();
        String newserver = "";
        if (index > 0)
        	newserver = servers.getFileServer(serverid.getItem(index)).getUUIDString();

        try
        {
            project.create(projectdesc, null);
            project.open(null);

            ResourceProperty store = ResourceProperty.getStore(project);
            store.setValue("PROJECT_TYPE", projectTypeString);
            store.setValue("com.ca.intertest.server", newserver);
            
            // Draws new UIDs until none matches an existing session, so the new project's uid
            // differs from those of all known sessions.
            int uid = IntertestPlugin.generateUID();
            while(Debug.getInstance().getSession(Integer.valueOf(uid))!= null)
            	uid = IntertestPlugin.generateUID();
            
            store.setValue("uid", uid);
            
            switch (projtype)
            {
                case CICS:
                    store.setValue("com.ca.intertest.applid", cicsapplid.getText());
                    break;
                case BATCH:
                    store.setValue("PL/I", pl1.getSelection());
                    store.setValue("com.ca.intertest.applid", newserver);
                    break;
            }
            store.save();
        }
        catch (Exception e)
        {
            // Any failure while creating or saving shows the error and returns false; a project
            // created before the failure is left in the workspace.
            ErrorMessage(HexUtil.getErrorText(e), e);
            return false;
        }

        try
        {
            // The session is registered first, because the statement-trace default below looks it
            // up by project.
            Debug.getInstance().addDebugSession(project);
            if (getfiles.getSelection())
            {
                ImportListingWizard wizard = new ImportListingWizard();
                selection = new StructuredSelection(project);
                wizard.init(workbench, selection);

                Shell shell = getShell();
                IntertestWizardDialog dialog = new IntertestWizardDialog(shell,
                        wizard);

                dialog.create();
                // The import dialog's result is not checked, so finish returns true whatever
                // happens there.
                dialog.open();
            }
            if (projtype == CICS)
                Debug.getInstance().getSession(project)
                        .setDefaultStatementTraceForAutomaticallyAddedPrograms(
                                defaultStatementTrace.getSelection());
            return true;
        }
        catch (ITException e)
        {
            Logger.loggit(e);
            ErrorMessage(HexUtil.getErrorText(e), e);
        }

        return false;
    }

    private void ErrorMessage(String text, Throwable e)
    {
        IT_ErrorDialog.openError(getShell(), getWizard().getWindowTitle(), text, e);
    }

    public IProject getProject()
    {
        return project;
    }

    public void setDefaultApplID(String defaultApplID)
    {
        this.defaultApplID = defaultApplID;
    }

    /**
     * Can be called before or after createControl; before, the name is only remembered and applied
     * when the combo is built.
     */
    public void setDefaultFileServer(String defaultFileServer)
    {
        this.defaultFileServer = defaultFileServer;
        if (serverid != null)
        {
            int ix = serverid.indexOf(defaultFileServer);
            if (ix < 0)
                ix = 0;

            serverid.clearSelection();
            serverid.select(ix);
        }
    }

    /**
     * On top of the inherited checks, a custom location must be an empty directory or must not
     * exist. listFiles returns null for a missing path or a plain file, so those cases pass.
     */
    protected boolean validatePage()
    {
    	if (!super.validatePage()) {
    		return false;
    	}
    	if (!useDefaults()) {
    		IPath path = getLocationPath();
    		if (path != null) {
    		    File file = path.toFile();
    		    if (file != null) {
    		        File[] children = file.listFiles();
    		        if (children != null && children.length > 0) {
    		            setErrorMessage(Messages.ProjectCreationPage_0);
    		            return false;
    		        }
    		    }
    		}
    	}
        return true;
    }
}
