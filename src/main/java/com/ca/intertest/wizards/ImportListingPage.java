/*
 * Lets the user pick a file server and a dataset name, fetch that dataset's member list from the
 * server, check members in a sortable table and import them into a workspace project. The Refresh
 * button runs loadList, which fills the shared memberslist. The table's content provider reads
 * that list, and both combos clear it whenever the server or dataset changes. isPageComplete
 * checks the inputs in a fixed order and, as side effects, sets DSN, server and the project's
 * debug session. finish then hands the checked members, that session and that server to
 * loadListings, which runs in the wizard container.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.attributes.Attribute;
import com.ca.intertest.common.IConstants;
import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Member;
import com.ca.intertest.common.Messages;
import com.ca.intertest.common.verifyDSN;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.dialogs.IT_ErrorDialog;
import com.ca.intertest.dialogs.MRUCombo;
import com.ca.intertest.server.FileConnection;
import com.ca.intertest.server.FileServer;
import com.ca.intertest.server.ServerElement;
import com.ca.intertest.server.ServerList;
import com.ca.intertest.tools.CVMO;
import com.ca.intertest.tools.CalendarAttribute;
import com.ca.intertest.tools.DebugMessage;
import com.ca.intertest.tools.HexUtil;
import com.ca.intertest.tools.IAttribute;
import com.ca.intertest.tools.ITException;
import com.ca.intertest.tools.MemberInfo;
import com.ca.intertest.tools.ProtsymMessage;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.WizardResourceImportPage;

/**
 * The page layout comes from the base import page, which calls the overridden hooks below. Each
 * hook that reads settings first calls restoreWidgetValues if settings is still null, so the hooks
 * work in whatever order they run.
 */
public class ImportListingPage extends WizardResourceImportPage implements Listener {

    /**
     * Number of text rows used for the table's height hint: the height of "W" in the table font
     * times this value.
     */
    private static final int SCROLL_LINES = 5;

    protected Logger log = Logger.getLogger(this.getClass().getName());
    
    static final String cacopyright = "Copyright \ufffd 2017 Acme"; //$NON-NLS-1$
    /**
     * Rows of the member table. loadList rebuilds this list, and both combo listeners empty it on
     * a change. ViewContentProvider and isPageComplete read it, so a refresh of the viewer is
     * needed after every change.
     */
    ArrayList<Member> memberslist;

    /**
     * Cached server connection. loadList reuses it as long as the selected server element stays
     * equal, and replaces it when the element differs.
     */
    private FileConnection connection = null;
    private CheckboxTableViewer viewer;
    private MRUCombo protlist;
    private Combo serverid;
    private Button refresh;
    private Button selectall;
    private Button deselectall;
    private Button overridecheck;
    private Button monitorall;
    /**
     * Last dataset name seen. The dataset combo listener compares against it to decide whether the
     * loaded members still belong to the current name, and isPageComplete overwrites it from the
     * combo.
     */
    private String DSN;
    /**
     * File server for the selected id. The server combo listener and every isPageComplete call
     * update it, and finish passes it to loadListings.
     */
    private FileServer server;

    /**
     * Debug session of the destination project. It is set only when isPageComplete reaches its
     * project check and stays null before that, so finish relies on a prior successful validation.
     */
    private debugSession session;
    
    /**
     * Lazily filled by restoreWidgetValues from the page's dialog settings.
     */
    IDialogSettings settings = null;
    Composite servergroup;

    private final String CONTEXT_HELP_ID = "com.ca.intertest.importListingPage"; //$NON-NLS-1$

    private static final int MEMBER_BASIC = 0;

    /**
     * Column indexes in creation order. getColumnText uses the literals 0 to 3 in this same order,
     * so reordering these arrays also changes which text each header gets.
     */
    private static final int MEMBER_NAME  = 0;
    private static final int MEMBER_LANG  = 1;
    private static final int MEMBER_TIME  = 2;
    private static final int MEMBER_DESC  = 3;

    /**
     * Header texts. Index i lines up with styles and COLUMN_WIDTHS, and the sort listeners are
     * chosen by matching these texts.
     */
    private static final String[] labels = 
        {
        Messages.ImportListingPage_2, 
        Messages.ImportListingPage_3, 
        Messages.ImportListingPage_4, 
        Messages.ImportListingPage_5 };
    
    private static final int [] styles = 
        { 
        SWT.LEFT, SWT.LEFT,
        SWT.LEFT, SWT.LEFT
        };
    
    /**
     * Passed to setColumnOrder. The identity order shows the columns in creation order until the
     * user drags them.
     */
    private static final int [] order = 
        {
        MEMBER_NAME, MEMBER_LANG,
        MEMBER_TIME, MEMBER_DESC
        }; 
    
    /**
     * Column widths in characters, converted to pixels by multiplying with the pixel width of 'W'
     * in the table font. For example, with 'W' at 8 px the name column is 80 px and the
     * description column is 200 px.
     */
    private static final int [] COLUMN_WIDTHS = 
        {
        10, 8,
        14, 25
        };

    /**
     * Creates the listing import wizard page.
     */
    public ImportListingPage(String name,
            IStructuredSelection selection) throws ITException
    {
        super(name, selection);
        
        // Only a provisional title: createControl replaces it after the controls are built.
        setTitle(Messages.ImportListingPage_6); 
    }

    /* (non-Javadoc)
     * Method declared in IDialogPage.
     */
    public void createControl(Composite parent)
    {
        // The base class builds the page and calls the group hooks here, so every widget exists
        // before the title, description and help are set.
        super.createControl(parent);
        setTitle(Messages.ImportListingPage_7); 
        setDescription(Messages.ImportListingPage_8); 
        
        // Attaches the page's context help id to the parent composite, so help requests from this
        // page resolve to it.
        PlatformUI.getWorkbench().getHelpSystem().
            setHelp(parent, CONTEXT_HELP_ID);
    }

    
    /**
     * Writes nothing into widgets. It only seeds missing keys with defaults, so that later get and
     * getBoolean calls in createSourceGroup and createOptionsGroupButtons find a stored value.
     * Keys already present are left untouched.
     */
    protected void restoreWidgetValues() {
        if (settings == null)
            settings = getDialogSettings();
        
        if (settings != null) {
            // get returns null only for a key never stored. A boolean put is stored as its text,
            // so a later getBoolean reads it back as false.
            if (settings.get("override") == null){ //$NON-NLS-1$
                settings.put("override", false); //$NON-NLS-1$
            }
            if (settings.get("server") == null){ //$NON-NLS-1$
                settings.put("server", ""); //$NON-NLS-1$
            }
            if (settings.get("protsym") == null){ //$NON-NLS-1$
                settings.put("protsym", ""); //$NON-NLS-1$
            }
            if (settings.get("monitor") == null){ //$NON-NLS-1$
                settings.put("monitor", false); //$NON-NLS-1$
            }
        }
    }
    
    /**
     * Called from finish and cancel, so it needs the option buttons, the server combo and the MRU
     * combo to exist.
     */
    protected void saveWidgetValues() {
        if (settings == null)
            restoreWidgetValues();

        if (settings != null)
        {
            settings.put("override", overridecheck.getSelection()); //$NON-NLS-1$
            settings.put("monitor" , monitorall.getSelection() );   //$NON-NLS-1$
            settings.put("server", serverid.getText()); //$NON-NLS-1$
            // Saves the MRU history first, and then stores the current selection as the dataset to
            // preselect next time.
            protlist.save();
            settings.put("protsym", protlist.getSelected()); //$NON-NLS-1$
        }
    }

    protected ITreeContentProvider getFileProvider() {
        return null;
    }

    protected ITreeContentProvider getFolderProvider() {
        return null;
    }

    /**
     * Error dialog with the wizard's window title that also shows the throwable's details through
     * IT_ErrorDialog.
     */
    private void ErrorMessage(String text, Throwable e) {
        IT_ErrorDialog.openError(
            getShell(),
            getWizard().getWindowTitle(),
            text, e);
    }

    /**
     * Plain error dialog with the wizard's window title, for failures that have no exception.
     */
    private void ErrorMessage(String text) {
        MessageDialog.openError(
            getShell(),
            getWizard().getWindowTitle(),
            text);
    }

    /**
     * Returns true only when the wizard container exists and loadListings finishes without
     * throwing. Every failure is logged and shown, and leaves the result false so the wizard stays
     * open.
     */
    public boolean finish() {
        Object[] files;
        boolean  result = false;

        // The checked elements are the Member objects from memberslist, because the content
        // provider hands those very objects to the viewer.
        files = viewer.getCheckedElements();

        // Settings are stored before the import runs, so the user's choices persist even if the
        // import fails.
        this.saveWidgetValues();
        
        loadListings loader = new loadListings(files, session, 
            overridecheck.getSelection(),
            monitorall.getSelection(),
            viewer, server);
        try {
            IWizardContainer container = getContainer();
            if (container != null) {
                // With fork and cancelable both true, the runnable runs outside the UI thread with
                // a cancel button. Exceptions it throws arrive wrapped in
                // InvocationTargetException, whose cause holds the real error text.
                container.run(true, true, loader);
                result = true;
            } else {
                result = false;
            }
        } catch (InvocationTargetException e) {
            Logger.loggit(e);
            ErrorMessage(HexUtil.getErrorText(e.getCause()), e);   
        } catch (InterruptedException e) {
            Logger.loggit(e);
            ErrorMessage(HexUtil.getErrorText(e), e);
        } catch (Error e) {
            Logger.loggit(e.getCause());
            ErrorMessage(HexUtil.getErrorText(e), e);           
        }

        return result;
    }

    /**
     * Current text of the dataset MRU combo. This is the dataset name that loadList queries and
     * isPageComplete validates.
     */
    private String getDSN() {
        return protlist.getSelected();
    }

    /**
     * Builds the server and dataset row with its Refresh button, then the checkbox member table
     * with sortable headers, then the Select All and Deselect All buttons.
     */
    protected void createSourceGroup(Composite parent) {
        Label       label;
            
        if (settings == null) {
            restoreWidgetValues();
        }

        // A fresh empty list, so the table shows no rows until Refresh loads members.
        memberslist = new ArrayList<Member>();

        DSN = settings.get("protsym"); //$NON-NLS-1$
        if (DSN == null) {
            DSN = ""; //$NON-NLS-1$
        }

        String lastserver = settings.get("server"); //$NON-NLS-1$

        servergroup = new Composite(parent, SWT.NONE);
        GridLayout serverlayout = new GridLayout(3, false);
        servergroup.setLayout(serverlayout);

        label = new Label(servergroup, SWT.RIGHT);
        label.setText(Messages.ImportListingPage_26); 

        serverid = new Combo(servergroup, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
        // Chooses the preselected server in this order: the name saved last time, else a server
        // flagged as default, else index 0. For example, with servers A (default) and B and a
        // saved name "B", iselect becomes 1. With no saved match, A at index 0 is chosen. When
        // several servers are flagged default, the last one wins.
        int iselect = -1;
        int idefault = 0;
        int i = 0;
        Iterator<FileServer> fileServers = ServerList.getInstance().getFileServers().iterator();
        while (fileServers.hasNext()) {
            FileServer element = fileServers.next();
            String id = element.getName();
            serverid.add(id, i);
            if (id.equals(lastserver)){
                iselect = i;
            } else if (element.isDefaultserver()) {
                idefault = i;
            }
            i++;
        }
        serverid.select(iselect < 0? idefault : iselect);
        GridData data = new GridData();
        data.grabExcessHorizontalSpace = false;
        data.horizontalSpan = 2;
        data.horizontalAlignment = GridData.BEGINNING;
        serverid.setLayoutData(data);

        // A different server makes the loaded members stale, so they are dropped. updateButtons
        // then triggers isPageComplete, which reports the empty list.
        serverid.addModifyListener(new ModifyListener() {
            public void modifyText( ModifyEvent e ) {
                FileServer selectedServer = ServerList.getInstance().getFileServer(serverid.getText());
                
                if (server == null || !server.equals(selectedServer)) {
                    server = selectedServer;
                    if (memberslist.size() > 0) {
                        memberslist.clear();
                    }
                }

                viewer.refresh();
                getWizard().getContainer().updateButtons();
            }
        });

        label = new Label(servergroup, SWT.RIGHT);
        label.setText(Messages.ImportListingPage_27); 

        protlist = new MRUCombo(servergroup, SWT.BORDER | SWT.DROP_DOWN, "PROTSYM"); //$NON-NLS-1$

        // The cast assumes MRUCombo gives its inner combo GridData layout data.
        final Combo combo = protlist.getCombo();
        GridData griddata = (GridData)combo.getLayoutData();
        // Width in characters: at least 44, widened to the longest current text or history entry.
        // For example, a 50-character history item gives 50.
        int width = 44;

        width = Math.max(combo.getText().length(), width);
        for (String item: combo.getItems()) {
            width = Math.max(width, item.length());
        };
        
        griddata.widthHint = convertWidthInCharsToPixels(width);
        griddata.minimumWidth = convertWidthInCharsToPixels(width);

        combo.setSize(combo.computeSize(width, SWT.DEFAULT));

        // verifyDSN is registered as a verify listener, so it can reject edits before they reach
        // the text.
        combo.setTextLimit(44); // DSNName(44)!
        combo.addVerifyListener(new verifyDSN());

        // Any edit that changes the name, or any edit while no name was known yet, empties the
        // member list. For example, with DSN "A.B", typing "A.BC" clears the rows loaded for
        // "A.B".
        combo.addModifyListener(new ModifyListener() {
            public void modifyText( ModifyEvent e ) {
                String newDsn = combo.getText();
                if (DSN == null || DSN.length() == 0 || !newDsn.equals(DSN)) {
                    DSN = newDsn;
                    if (memberslist.size() > 0){
                        memberslist.clear();
                    }
                }
                viewer.refresh();
                getWizard().getContainer().updateButtons();
            }
        });

        refresh = new Button(servergroup, SWT.PUSH);
        refresh.setText(Messages.ImportListingPage_28); 

        refresh.addSelectionListener( new SelectionListener() {

            public void widgetDefaultSelected( SelectionEvent e ){
                // nothing special
            }

            // Runs loadList with fork false, so it stays on the UI thread. That is needed because
            // loadList reads the combos and refreshes the viewer, and SWT allows widget access
            // only from that thread.
            public void widgetSelected( SelectionEvent e ){
                loadList loader = new loadList();
                try {
                    getContainer().run(false, false, loader);
                } catch (InvocationTargetException e1) {
                    Logger.loggit(e1);
                    ErrorMessage(HexUtil.getErrorText(e1.getCause()), e1);
                } catch (InterruptedException e1) { }
                getWizard().getContainer().updateButtons();
            }
        });

        //Create the spacer
        createSpacer(parent);

        // CHECK style is required for the CheckboxTableViewer created below, and MULTI allows the
        // group-check behaviour of the check listener.
        Table table = new Table(parent, 
                SWT.CHECK |
                SWT.BORDER |
                SWT.MULTI |
                SWT.H_SCROLL |
                SWT.V_SCROLL);
        
        // Measures a wide character once to turn the character-based column widths into pixels.
        // The GC is disposed because it holds a native resource.
        GC gc = new GC(table);
        int charwidth = gc.getCharWidth('W');
        gc.dispose();
        
        for (i = 0 ; i < labels.length ; i++) {
            TableColumn column = new TableColumn(table, styles[i]);
            column.setText(labels[i]);
            column.setWidth(COLUMN_WIDTHS[i] * charwidth);     
            column.setMoveable(true);
            column.setResizable(true);
            
            //also added an event listener to make the column sortable
            if(labels[i].equalsIgnoreCase("Time")){
             column.addSelectionListener(new SelectionListener(){
                public void widgetSelected(SelectionEvent e){                
                  //creates new viewer comparator if none exists
                  if(!(viewer.getComparator() instanceof ViewComparatorChronological)){
                    viewer.getTable().setSortColumn((TableColumn)e.widget);
                    viewer.getTable().setSortDirection(SWT.UP);
                    viewer.setComparator(new ViewComparatorChronological());
                    viewer.refresh();  
                    //if the comparator already exists
                  }else if(viewer.getComparator() instanceof ViewComparatorChronological){
                    ViewComparatorChronological comp = (ViewComparatorChronological)viewer.getComparator();
                    comp.reverseDirection();
                    viewer.getTable().setSortColumn((TableColumn)e.widget);
                    viewer.getTable().setSortDirection(comp.getDirection());
                    viewer.refresh();
                  }                   
                }
                public void widgetDefaultSelected(SelectionEvent e){
                  //do nothing
                } 
             });
            }
            else if(labels[i].equalsIgnoreCase("Program")){
              column.addSelectionListener(new SelectionListener(){
                public void widgetSelected(SelectionEvent e){
                 //creates new viewer comparator if none exists
                  if(!(viewer.getComparator() instanceof ViewComparatorAlphabetical)){
                    viewer.getTable().setSortColumn((TableColumn)e.widget);
                    viewer.getTable().setSortDirection(SWT.UP);
                    viewer.setComparator(new ViewComparatorAlphabetical());
                    viewer.refresh();  
                   //if the comparator already exists
                  }else if(viewer.getComparator() instanceof ViewComparatorAlphabetical){
                    ViewComparatorAlphabetical comp = (ViewComparatorAlphabetical)viewer.getComparator();
                    comp.reverseDirection();
                    viewer.getTable().setSortColumn((TableColumn)e.widget);
                    viewer.getTable().setSortDirection(comp.getDirection());
                    viewer.refresh();
                  }                              
                }
                public void widgetDefaultSelected(SelectionEvent e){
                  //do nothing
                } 
              });
            }
            else if(labels[i].equalsIgnoreCase("Language")){
               column.addSelectionListener(new SelectionListener(){
                public void widgetSelected(SelectionEvent e){
                //creates new viewer comparator if none exists
                  if(!(viewer.getComparator() instanceof ViewComparatorLanguage)){
                    viewer.getTable().setSortColumn((TableColumn)e.widget);
                    viewer.getTable().setSortDirection(SWT.UP);
                    viewer.setComparator(new ViewComparatorLanguage());
                    viewer.refresh();  
                   //if the comparator already exists
                  }else if(viewer.getComparator() instanceof ViewComparatorLanguage){
                    ViewComparatorLanguage comp = (ViewComparatorLanguage)viewer.getComparator();
                    comp.reverseDirection();
                    viewer.getTable().setSortColumn((TableColumn)e.widget);
                    viewer.getTable().setSortDirection(comp.getDirection());
                    viewer.refresh();
                  }                               
                }
                public void widgetDefaultSelected(SelectionEvent e){
                  //do nothing
                } 
              });
              
            }
            else if(labels[i].equalsIgnoreCase("Compiler")){
              column.addSelectionListener(new SelectionListener(){
                public void widgetSelected(SelectionEvent e){
                //creates new viewer comparator if none exists
                  if(!(viewer.getComparator() instanceof ViewComparatorCompiler)){
                    viewer.getTable().setSortColumn((TableColumn)e.widget);
                    viewer.getTable().setSortDirection(SWT.UP);
                    viewer.setComparator(new ViewComparatorCompiler());
                    viewer.refresh();  
                   //if the comparator already exists
                  }else if(viewer.getComparator() instanceof ViewComparatorCompiler){
                    ViewComparatorCompiler comp = (ViewComparatorCompiler)viewer.getComparator();
                    comp.reverseDirection();
                    viewer.getTable().setSortColumn((TableColumn)e.widget);
                    viewer.getTable().setSortDirection(comp.getDirection());
                    viewer.refresh();
                  }                             
                }
                public void widgetDefaultSelected(SelectionEvent e){
                  //do nothing
                } 
              });
            }
        }

        data = new GridData(GridData.FILL_BOTH);
        table.setLayoutData(data);

        table.setFont(parent.getFont());
        table.setColumnOrder(order);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        // The default comparator sorts names ascending, but no sort column or arrow is set until a
        // header is clicked.
        viewer = new CheckboxTableViewer(table);
        
        //Default sort is by name
        viewer.setComparator(new ViewComparatorAlphabetical());

        viewer.setContentProvider(new ViewContentProvider());
        viewer.setLabelProvider(new ViewLabelProvider());

        // The input is only a placeholder: the content provider ignores it and returns
        // memberslist. A plain refresh is therefore enough after the list changes.
        viewer.setInput(new Object());
        
        // When the row whose box was toggled is part of a multi-row selection, the same check
        // state is applied to every selected row. For example, with rows 1 to 3 selected, checking
        // row 2 checks all three. Checking an unselected row 5 changes only row 5.
        viewer.addCheckStateListener(
            new ICheckStateListener() {
                public void checkStateChanged( CheckStateChangedEvent event ){
                    IStructuredSelection selected = 
                        (IStructuredSelection)(viewer.getSelection());
                    boolean checked = event.getChecked();
                    Object checkit = event.getElement();
                    Object[] list = selected.toArray();
                    boolean found = false;
                    for (Object element : list) {
                        // Identity comparison is enough because the selection and the event carry
                        // the same Member objects.
                        if (element == checkit) {
                            found = true;
                            break;
                        }
                    }

                    if (found && list.length > 1) {
                        for (Object element : list) {
                            viewer.setChecked(element, checked);
                        }
                    }

                    // updateButtons makes the wizard call isPageComplete again, which re-evaluates
                    // the checked count.
                    getWizard().getContainer().updateButtons();
                }
            });

        Control control = viewer.getControl();
        layoutTopControl(control);

        // Replaces the layout data set just above with a span of two columns and two rows that
        // fills both directions. The height hint is the control's computed height for SCROLL_LINES
        // rows of text.
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 2);

        gc = new GC(control);
        int height = gc.stringExtent("W").y; //$NON-NLS-1$
        gc.dispose();

        Point size = control.computeSize(SWT.DEFAULT, height * SCROLL_LINES);
        control.setSize(size); 
        gridData.heightHint = size.y; 
        control.setLayoutData(gridData);

        Composite buttongroup = new Composite(parent, SWT.NONE);
        GridLayout buttonlayout = new GridLayout(3, false);
        buttongroup.setLayout(buttonlayout);

        // Select All and Deselect All change every row's check state and then re-run page
        // validation, since the checked count decides completeness.
        selectall = new Button(buttongroup, SWT.PUSH);
        selectall.setText(Messages.ImportListingPage_30); 
        selectall.addSelectionListener( new SelectionListener() {
            public void widgetDefaultSelected( SelectionEvent e ){
                //nothing special
            }
            public void widgetSelected( SelectionEvent e ){
                viewer.setAllChecked( true );
                getWizard().getContainer().updateButtons();
            }
        });

        deselectall = new Button(buttongroup, SWT.PUSH);
        deselectall.setText(Messages.ImportListingPage_31); 
        deselectall.addSelectionListener( new SelectionListener() {
            public void widgetDefaultSelected( SelectionEvent e ){
                //nothing special
            }
            public void widgetSelected( SelectionEvent e ){
                viewer.setAllChecked( false );
                getWizard().getContainer().updateButtons();
            }
        });
        
        Point p1 = parent.getSize();
        parent.setSize(p1);    
    }

        
    /**
     * getInt throws NumberFormatException when the key holds no number, including when it was
     * never stored. Only in that case does the control get a fixed 300 by 250 pixel hint.
     */
    private void layoutTopControl(Control control) {
        GridData spec = new GridData(GridData.FILL_BOTH);

        try {
            getDialogSettings().getInt("DIALOG_X_ORIGIN");
        } catch (NumberFormatException e) {
            spec.widthHint = 300;
            spec.heightHint = 250;
        }
        control.setLayoutData(spec);
    }

    protected void displayErrorDialog(String message) {
        super.displayErrorDialog(message);
    }

    /**
     * Keeps the base page from accepting a destination name for a container that does not exist
     * yet.
     */
    protected boolean allowNewContainerName() { 
        return false; 
    }

    /**
     * Both check boxes start from the stored settings. A seeded value of false reads back as
     * false.
     */
    protected void createOptionsGroupButtons(Group optionsGroup) {
        if (settings == null) {
            restoreWidgetValues();
        }
       
        GridLayout layout = new GridLayout(2, false);
        optionsGroup.setLayout(layout);
       
        overridecheck = new Button(optionsGroup, SWT.CHECK);
        overridecheck.setSelection(settings.getBoolean("override")); //$NON-NLS-1$
        overridecheck.setText(Messages.ImportListingPage_34); 

        monitorall = new Button(optionsGroup, SWT.CHECK);
        monitorall.setSelection(settings.getBoolean("monitor")); //$NON-NLS-1$
        monitorall.setText(Messages.ImportListingPage_36);
    }

    public void dispose() {
        super.dispose();
    }

    /**
     * Re-runs on every updateButtons call. Each failed check sets its own error message and
     * disables the buttons that make no sense yet. The buttons are re-enabled up front, so they
     * recover as soon as a later check passes. The method also writes DSN, server and session,
     * which finish relies on.
     */
    public boolean isPageComplete() {
        setErrorMessage(null);
        
        if (!refresh.isEnabled()){
            refresh.setEnabled( true );
            selectall.setEnabled( true );
            deselectall.setEnabled( true );
        }
        
        // Off-page evaluations stop here, after clearing the error and re-enabling the buttons.
        if (!isCurrentPage())
            return false;
        
        DSN = getDSN();
        if ((DSN == null) || (DSN.length() == 0)) {
            // Without a dataset name, Refresh is disabled too, since loadList would do nothing.
            setErrorMessage(Messages.ImportListingPage_63); 
            refresh.setEnabled( false );
            selectall.setEnabled( false );
            deselectall.setEnabled( false );

            return false;
        }
       
        // Re-read on each check, so finish gets the server that is currently selected.
        server = ServerList.getInstance().getFileServer(serverid.getText());
         
        // With no loaded members, Refresh stays enabled so the user can load them.
        if (memberslist == null || memberslist.size() == 0 ) {
            setErrorMessage(Messages.ImportListingPage_64); 
            selectall.setEnabled( false );
            deselectall.setEnabled( false );
            return false;
        }

        selectall.setEnabled( memberslist.size() > 0 );

        // At least one member must be checked.
        if (viewer.getCheckedElements().length < 1) {
            deselectall.setEnabled( false );
            setErrorMessage(Messages.ImportListingPage_65); 
            return false;
        }

        deselectall.setEnabled( true );
        
        // set the session
        IContainer container = this.getSpecifiedContainer();
        // The destination container comes from the base page's destination field. Both a missing
        // project and a project without a debug session give the same message.
        IProject project = container == null ? null : container.getProject();
        if (project == null) {
            setErrorMessage(Messages.ImportListingPage_66); 
            return false;
        }
        session = Debug.getInstance().getSession(project);
        if (session == null) {
            setErrorMessage(Messages.ImportListingPage_66); 
            return false;
        }

        // The base class's own completion checks are applied last.
        return super.isPageComplete();
    }

    /**
     * Source checks are all done in isPageComplete, so this base validation always passes.
     */
    protected boolean validateSourceGroup() {
        return true;
    }

    /**
     * Cancelling still stores the current choices, and always lets the wizard close.
     */
    public boolean cancel() {
        this.saveWidgetValues();

        return true;
    }

    public class ViewContentProvider implements IStructuredContentProvider
    {
        public void inputChanged( Viewer v, Object oldInput, Object newInput ) {
        }

        public void dispose() {
        }

        /**
         * Returns a snapshot array, so the viewer sees list changes only after a refresh.
         */
        public Object[] getElements( Object parent ) {
            // Return objects for the table rows.
            return memberslist.toArray();
        }
    }


  /**
   * The attribute formatters are created once per provider and reused for every row. The column
   * index it receives is the creation index, so it does not change when the user moves columns.
   */
  public class ViewLabelProvider extends LabelProvider implements ITableLabelProvider
  {
    IAttribute member_name = Attribute.getInstance("name",""); //$NON-NLS-1$
    IAttribute member_lang = Attribute.getInstance("gt_m_lang",""); //$NON-NLS-1$

    CalendarAttribute member_time = (CalendarAttribute) Attribute.getInstance("time",""); //$NON-NLS-1$
    IAttribute member_xa = Attribute.getInstance("gt_m_xa","0"); //$NON-NLS-1$
    IAttribute member_version = Attribute.getInstance("version",""); //$NON-NLS-1$
    IAttribute member_cobol = Attribute.getInstance("gt_m_cty",""); //$NON-NLS-1$
    IAttribute member_asm = Attribute.getInstance("gt_m_avr",""); //$NON-NLS-1$
    IAttribute member_pl1 = Attribute.getInstance("gt_m_plc",""); //$NON-NLS-1$

    public String getColumnText( Object obj, int index )
    {
      Member member = (Member) obj;

      String text = ""; //$NON-NLS-1$
      switch (index) {
      case 0:
        text = member_name.toString(member.getAttribute("name")); //$NON-NLS-1$
        break;
      case 1:
        text = member_lang.toString(member.getAttribute("gt_m_lang")); //$NON-NLS-1$
        break;
      case 2:
        // Shows the raw time attribute text, while the chronological sort compares getTimestamp
        // values.
        text = member.getAttribute("time"); //$NON-NLS-1$
        break;
      case 3:
        {
            // compiler information, by language
            int lang = (Integer)member_lang.setValue(member.getAttribute("gt_m_lang")); //$NON-NLS-1$
            switch (lang) {
            case 16:
                String avr = member.getAttribute("gt_m_avr"); //$NON-NLS-1$
                // A missing attribute shows a fixed message instead of being formatted.
                if (avr == null) {
                    text = Messages.ImportListingPage_56; 
                } else {
                    text = member_asm.toString(avr); 
                }
                break;
            case 32:
                text = member_cobol.toString(member.getAttribute("gt_m_cty")); //$NON-NLS-1$
                break;
            case 128:
                String plc = member.getAttribute("gt_m_plc"); //$NON-NLS-1$
                if (plc == null) {
                    text = Messages.ImportListingPage_56; 
                } else {
                    text =  member_pl1.toString(plc);
                }
                break;
            default:
                break;
            }

            // The XA suffix is added for any language. With an unlisted code the cell reads just "
            // XA".
            Boolean xa = (Boolean)member_xa.setValue(member.getAttribute("gt_m_xa")); //$NON-NLS-1$
            if (xa) {
                text = text + " XA"; //$NON-NLS-1$
            }
            break;
        }
      default:
        break;
      }
      return text;
    }

    /**
     * No column shows an icon.
     */
    public Image getColumnImage( Object obj, int index ){
        return null;
    }

    public Image getImage( Object obj ){
        return PlatformUI.getWorkbench().getSharedImages().getImage( ISharedImages.IMG_OBJ_ELEMENT);
    }
  }

     /**
      * Runs on the UI thread from Refresh. It does nothing unless a server is selected and a
      * dataset name is present. Afterwards it always refreshes the viewer and re-validates the
      * page.
      */
     private class loadList implements IRunnableWithProgress {

        public void run(final IProgressMonitor monitor)
        throws InvocationTargetException, InterruptedException {
            monitor.beginTask(Messages.ImportListingPage_59, IProgressMonitor.UNKNOWN);  
            int sel = serverid.getSelectionIndex();
            
            String  DSN = getDSN();
            DebugMessage message = null;
            
            ServerElement element = ServerList.getInstance().getServer(serverid.getText());
            
            if ((sel >= 0) && (DSN != null) && (DSN.length() > 0)) {
                // The connection is rebuilt only when no connection exists yet or the selected
                // server element changed.
                if (connection == null){
                    connection = new FileConnection(element);
                } else if (!connection.getServer().equals(element)) {
                    connection = new FileConnection(element);
                }

                try {
                    connection.connect(true);

                    // A null reply means the member request produced nothing to read, which is
                    // reported as an error.
                    CVMO cvmo = connection.getMembers(DSN);
                    if (cvmo == null) {
                        ErrorMessage(Messages.ImportListingPage_60); 
                    } else {
                        try {
                            message = cvmo.getMessage(1); 
                            // 28: member list reply
                            if (message.getMessageID() == 28) {
                                // The old rows are cleared only when a member list reply arrives,
                                // so any failed refresh keeps the previously loaded members.
                                memberslist.clear();

                                ProtsymMessage pm = (ProtsymMessage)message;
                                for (MemberInfo member : pm.getMembers()) {
                                    memberslist.add(new Member(pm,member));
                                }
                            }
                            else {
                                // Any other reply is shown with the dataset name and the
                                // connection's error text on a new line.
                                String text = String.format(
                                    Messages.ImportListingPage_61, 
                                    DSN, IConstants.LINEFEED, connection.getErrorText());
                                ErrorMessage(text);
                            }
                        } catch (Exception e) {
                            Logger.loggit(e);
                            ErrorMessage(Messages.ImportListingPage_62, e);
                        }
                    }
                } catch (Exception e) {
                    Logger.loggit(e);
                    ErrorMessage(
                        Messages.ImportListingPage_62 +
                        IConstants.LINEFEED + connection.getErrorText(),e);
                }
            }

           // The monitor ends and the table and buttons refresh whether or not loading succeeded.
           monitor.done();
           viewer.refresh();
           getWizard().getContainer().updateButtons();
       }
    }
     
     /**
      * direction starts at 0, which is ASCENDING, so a new comparator sorts ascending. Names are
      * compared with String.compareTo, which is case-sensitive. For example, "Z" sorts before "a".
      */
     public class ViewComparatorAlphabetical extends ViewerComparator{
       public static final int ASCENDING = 0;
       
       public static final int DESCENDING = 1;

       private int direction;
       
       public int compare(Viewer viewer, Object e1, Object e2){
         Member m1 = (Member)e1;
         Member m2 = (Member)e2;

         int result = m1.getName().compareTo(m2.getName()); 
         if(direction == ASCENDING){
           return result;
         }
         else{
           // Descending order is the ascending result negated.
           return -result;
         }
       }
       
       /**
        * Switches between the two directions; the header handlers call it on each repeated click.
        */
       public void reverseDirection(){
         if(direction == ASCENDING){
           direction = DESCENDING;
         }
         else{
           direction = ASCENDING;
         }
       }
       
       /**
        * Maps the direction to the SWT constant that draws the header's sort arrow.
        */
       public int getDirection(){
         if(direction == ASCENDING){
           return SWT.UP;
         }  
         else{
           return SWT.DOWN;
         }
       }
     }
     
     /**
      * Compares the raw language attribute as text, so numeric codes sort lexically. For example,
      * "10" sorts before "9".
      */
     public class ViewComparatorLanguage extends ViewerComparator{
       public static final int ASCENDING = 0;
       
       public static final int DESCENDING = 1;

       private int direction;
       
       public int compare(Viewer viewer, Object e1, Object e2){
         Member m1 = (Member)e1;
         Member m2 = (Member)e2;

         int result = m1.getAttribute("gt_m_lang").compareTo(m2.getAttribute("gt_m_lang")); //$NON-NLS-1$ //$NON-NLS-2$
         if(direction == ASCENDING){
           return result;
         }
         else{
           return -result;
         }
       }
       
       public void reverseDirection(){
         if(direction == ASCENDING){
           direction = DESCENDING;
         }
         else{
           direction = ASCENDING;
         }
       }
       
       public int getDirection(){
         if(direction == ASCENDING){
           return SWT.UP;
         }  
         else{
           return SWT.DOWN;
         }
       }
     }
     
   /**
    * Compares the compiler text built by getCompilerText, the same text column 3 shows. Each
    * comparison builds that text for both members.
    */
   public class ViewComparatorCompiler extends ViewerComparator{
       public static final int ASCENDING = 0;
       
       public static final int DESCENDING = 1;

       private int direction;
       
       public int compare(Viewer viewer, Object e1, Object e2){
         Member m1 = (Member)e1;
         Member m2 = (Member)e2;

         int result =
            getCompilerText(m1).compareTo(getCompilerText(m2)); 
         if(direction == ASCENDING){
           return result;
         }
         else{
           return -result;
         }
       }
       
       public void reverseDirection(){
         if(direction == ASCENDING){
           direction = DESCENDING;
         }
         else{
           direction = ASCENDING;
         }
       }
       
       public int getDirection(){
         if(direction == ASCENDING){
           return SWT.UP;
         }  
         else{
           return SWT.DOWN;
         }
       }
     }
     
   /**
    * Compares the members' getTimestamp values instead of the displayed time text.
    */
   public class ViewComparatorChronological extends ViewerComparator{
       public static final int ASCENDING = 0;
       
       public static final int DESCENDING = 1;

       private int direction;
       
       public int compare(Viewer viewer, Object e1, Object e2){
         Member m1 = (Member)e1;
         Member m2 = (Member)e2;

         int result = m1.getTimestamp().compareTo(m2.getTimestamp()); 
         if(direction == ASCENDING){
           return result;
         }
         else{
           return -result;
         }
       }
       
       public void reverseDirection(){
         if(direction == ASCENDING){
           direction = DESCENDING;
         }
         else{
           direction = ASCENDING;
         }
       }
       
       public int getDirection(){
         if(direction == ASCENDING){
           return SWT.UP;
         }  
         else{
           return SWT.DOWN;
         }
       }
     }
   
   /**
    * Rebuilds the column 3 text for one member with fresh attribute instances on each call. It has
    * to match ViewLabelProvider's case 3 for the compiler sort to follow what the table shows.
    */
   private String getCompilerText(Member member) {
       IAttribute member_lang = Attribute.getInstance("gt_m_lang",""); //$NON-NLS-1$
       IAttribute member_xa = Attribute.getInstance("gt_m_xa","0"); //$NON-NLS-1$
       IAttribute member_cobol = Attribute.getInstance("gt_m_cty",""); //$NON-NLS-1$
       IAttribute member_asm = Attribute.getInstance("gt_m_avr",""); //$NON-NLS-1$
       IAttribute member_pl1 = Attribute.getInstance("gt_m_plc",""); //$NON-NLS-1$
       
       String text = ""; //$NON-NLS-1$
       
       int lang = (Integer)member_lang.setValue(member.getAttribute("gt_m_lang")); //$NON-NLS-1$
       switch (lang) {
       case 16:
           String avr = member.getAttribute("gt_m_avr"); //$NON-NLS-1$
           if (avr == null) {
               text = Messages.ImportListingPage_56; 
           } else {
               text = member_asm.toString(avr); 
           }
           break;
       case 32:
           text = member_cobol.toString(member.getAttribute("gt_m_cty")); //$NON-NLS-1$
           break;
       case 128:
           String plc = member.getAttribute("gt_m_plc"); //$NON-NLS-1$
           if (plc == null) {
               text = Messages.ImportListingPage_56; 
           } else {
               text =  member_pl1.toString(plc);
           }
           break;
       default:
           break;
       }

       // XA is appended after the language switch, so it applies to every language code.
       Boolean xa = (Boolean)member_xa.setValue(member.getAttribute("gt_m_xa")); //$NON-NLS-1$
       if (xa) {
           text = text + " XA"; //$NON-NLS-1$
       }
       
       return text;
   }
 
     protected IPath getContainerFullPath() {
         return super.getContainerFullPath();
     }


    protected void setupSelectionsBasedOnSelectedTypes() {
        super.setupSelectionsBasedOnSelectedTypes();
    }
}
