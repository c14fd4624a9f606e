/*
 * Lets the user pick a file server, lists the batch jobs that server reports as queued, and
 * attaches one chosen job to a new or existing batch debug session. createControl builds the
 * server combo, the job table and the session combo. Picking a server, or the one-time auto
 * refresh in isPageComplete, runs refreshQueue, which sends a ListQueueMessage and parses the
 * fixed-column reply entries into BatchLinkRow objects held in rowData. submitJob resolves which
 * server owns the selected row through getSelectedJob and findCorrectServer, then sends the
 * selection, monitored files, data set names and signon in one CVMI. The server field is shared
 * state: refreshQueue sets it from the combo, and findCorrectServer may replace it.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.common.ResourceProperty;
import com.ca.intertest.debug.CVMI;
import com.ca.intertest.debug.CVMO;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.MonitorMessage;
import com.ca.intertest.debug.SignonMessage;
import com.ca.intertest.debug.StatusMessage;
import com.ca.intertest.debug.debugBatchSession;
import com.ca.intertest.debug.debugEvent;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.server.BatchConnection;
import com.ca.intertest.server.FileConnection;
import com.ca.intertest.server.FileServer;
import com.ca.intertest.server.ServerList;
import com.ca.intertest.tools.BlsEnqMessage;
import com.ca.intertest.tools.DebugMessage;
import com.ca.intertest.tools.GDSNMessage;
import com.ca.intertest.tools.HexUtil;
import com.ca.intertest.tools.ListQueueMessage;
import com.ca.intertest.tools.QueueListMessage;
import com.ca.testingtools.common.TTException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * The page is its own listener for both combos (SelectionListener) and the job table
 * (ISelectionChangedListener), so widgetSelected must check which widget fired.
 */
public class SelectJobPage extends WizardPage implements SelectionListener, ISelectionChangedListener {	
	static final String cacopyright = "Copyright © 2017 CA";
		
	private Combo sessionslist;
	/**
	 * Holds only the sessions the combo shows after its fixed first entry, in the same order, so
	 * combo index ix maps to sessions.get(ix - 1).
	 */
	private ArrayList<debugBatchSession> sessions;
	private Combo servers;
	private ArrayList<FileServer> serverlist;
	/**
	 * Last error, warning or result text, written by showError, showWarning and the connection
	 * code in refreshQueue, submitJob and findCorrectServer.
	 */
	private String errorText = null;
	/**
	 * Server used for listing and submitting; refreshQueue sets it from the combo, and
	 * findCorrectServer may switch it to another list entry or a newly built one.
	 */
	private FileServer server = null;
	private Debug debug = Debug.getInstance();
	private final String CONTEXT_HELP_ID = "com.ca.intertest.selectJobPage";
	private SelectJobWizard wizard;
	private TableViewer tableViewer;
	private Table table;
	private Group group;
	private GridData gridData;
	private BatchLinkData rowData;
	/**
	 * Set by createServersGroup when a server is preselected; isPageComplete consumes it once to
	 * load the queue, and while it is true refreshQueue stores status-message text in
	 * autoRefreshError instead of opening dialogs.
	 */
	private boolean autoRefresh = false;
	private String autoRefreshError = null;
	/**
	 * Kept in step with the table selection by selectionChanged; submitJob clears it when no job
	 * can be resolved.
	 */
	private boolean isJobSelected = false;
	private static final int SCROLL_LINES = 5;
	static final String COL_WIDTH = "column_width";
	/**
	 * These indices address columnNames, COLUMN_WIDTHS and width alike, and the switch in
	 * createTable relies on them matching the creation order of the columns.
	 */
	private final int JOBNAME = 0;
	private final int STEPNAME = 1;
	private final int PROGRAM = 2;
	private final int OWNER = 3;
	private final int USERID = 4;
	private final int TRANSACTION = 5;
	private final int SYSID = 6;
	/**
	 * Passed to Table.setColumnOrder by reSize; it lists every column in creation order.
	 */
	protected int order[] = {JOBNAME, STEPNAME, PROGRAM, OWNER, USERID, TRANSACTION, SYSID};
	/** Initial widths of each column, measured in character widths. */
	protected int[] COLUMN_WIDTHS = { 15, 15, 15, 15, 15, 15, 15};	
	/** Column widths in pixels, based on the font of the page */
	protected int width[] = null;
	
	private final String JOBNAME_COLUMN = Messages.SchedulingPage_5;
	private final String STEPNAME_COLUMN = Messages.SelectJobPage_30;
	private final String PROGRAM_COLUMN = Messages.SchedulingPage_6;
	private final String OWNER_COLUMN = Messages.SelectJobPage_31;
	private final String USERID_COLUMN = Messages.SchedulingPage_95;
	private final String TRANSACTION_COLUMN = Messages.SchedulingPage_96;
	private final String SYSID_COLUMN = Messages.SelectJobPage_36;	
	
	/**
	 * Order must match the JOBNAME..SYSID indices, because createTable picks each column's label
	 * provider by its position in this array.
	 */
	private String columnNames[] = {JOBNAME_COLUMN, STEPNAME_COLUMN, 
			PROGRAM_COLUMN, OWNER_COLUMN, USERID_COLUMN, TRANSACTION_COLUMN, SYSID_COLUMN};

	protected SelectJobPage(String pageName) {
		super(pageName);
	}

	@Override
	public void createControl(Composite parent) {
		wizard = (SelectJobWizard) getWizard();
		wizard.getDialogSettings();
		Composite composite = new Composite(parent, SWT.NONE);
		setControl(composite);
		// Must run before createTable, which reads width[] for every column and would fail while
		// it is still null.
		checkWidth(composite);
		GridLayout layout = new GridLayout(1, true);
		composite.setLayout(layout);
		serverlist = ServerList.getInstance().getFileServers();
		createServersGroup(composite);
		createTable(composite);
		// Runs after createTable because it attaches its listeners to the columns that already
		// exist.
		createColumnSorter();
		createSessionGroup(composite);
		// Listeners are attached only after the initial combo selections are made; the first queue
		// load happens later, through autoRefresh in isPageComplete.
		servers.forceFocus();
		servers.addSelectionListener(this);
		sessionslist.addSelectionListener(this);
		setTitle(Messages.SelectJobPage_32);
		IWorkbench workbench = PlatformUI.getWorkbench();
		workbench.getHelpSystem().setHelp(parent, CONTEXT_HELP_ID);
	}
	
	private void createServersGroup(Composite parent) {
		// availableIndex records only the first available server that is not the default;
		// defaultIndex records an available default server.
		int defaultIndex = -1, availableIndex=-1, numAvailable = 0;
		group = new Group(parent, SWT.SHADOW_ETCHED_IN);
		group.setLayout(new GridLayout(1, true));
		group.setText(Messages.SchedulingPage_10);
		servers = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		for (FileServer item : serverlist) {
			servers.add(item.getName());
			// Only servers whose status text reads "Available", ignoring case, count toward
			// numAvailable or can supply an index.
			if (item.getStatusText().equalsIgnoreCase("Available")) {
				numAvailable++;
				if (item.isDefaultserver())
					defaultIndex = servers.indexOf(item.getName());
				else if (numAvailable == 1) {
					availableIndex = servers.indexOf(item.getName());
				}
			}
		}
		
		// Precedence is: an available default server, else the only server in the list whatever
		// its status (which then becomes the default), else the single available server, else no
		// selection. For example, two available non-default servers give numAvailable 2, so
		// nothing is selected and no auto refresh happens.
		if (defaultIndex >= 0) {
			servers.select(defaultIndex);
			autoRefresh = true;
		} else if (servers.getItemCount() == 1) {
			servers.select(0);
			autoRefresh = true;
			// Flags the entry in the shared ServerList as the default, so later pages that consult
			// it see the same choice.
			ServerList.getInstance().getServer(servers.getItem(0)).setDefaultserver(true);
		} else if (numAvailable == 1) {
			servers.select(availableIndex);
			autoRefresh = true;
		} else {
			servers.select(-1);
			autoRefresh = false;
		}
	}
	
	private void createTable(Composite parent) {
		tableViewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.BORDER | SWT.FULL_SELECTION);		
		table = tableViewer.getTable();
		// One alignment per column, indexed the same way as columnNames.
		int[] style = {SWT.LEFT,SWT.LEFT,SWT.LEFT,SWT.LEFT,SWT.LEFT,SWT.LEFT,SWT.LEFT};
		for (int i = 0; i < columnNames.length; i++) {
			TableViewerColumn column = new TableViewerColumn(tableViewer,style[i]);
			switch (i) {
			case JOBNAME:
				// Each label provider casts its element to BatchLinkRow, the row type that
				// refreshQueue puts into rowData.
				column.setLabelProvider(new ColumnLabelProvider() {
					@Override
					public String getText(Object element) {
						return ((BatchLinkRow) element).getJobname();
					}
				});
				column.getColumn().setWidth(width[JOBNAME]);
				break;
			case STEPNAME:
				column.setLabelProvider(new ColumnLabelProvider() {
					@Override
					public String getText(Object element) {
						return ((BatchLinkRow) element).getStepname();
					}
				});
				column.getColumn().setWidth(width[STEPNAME]);
				break;
			case PROGRAM:
				column.setLabelProvider(new ColumnLabelProvider() {
					@Override
					public String getText(Object element) {
						return ((BatchLinkRow) element).getProgram();
					}
				});
				column.getColumn().setWidth(width[STEPNAME]);
				break;
			case OWNER:
				column.setLabelProvider(new ColumnLabelProvider() {
					@Override
					public String getText(Object element) {
						return ((BatchLinkRow) element).getOwner();
					}
				});
				column.getColumn().setWidth(width[OWNER]);
				break;
			case USERID:
				column.setLabelProvider(new ColumnLabelProvider() {
					@Override
					public String getText(Object element) {
						return ((BatchLinkRow) element).getImsUserId();
					}
				});
				column.getColumn().setWidth(width[USERID]);
				break;
			case TRANSACTION:
				column.setLabelProvider(new ColumnLabelProvider() {
					@Override
					public String getText(Object element) {
						return ((BatchLinkRow) element).getImsTransaction();
					}
				});
				column.getColumn().setWidth(width[TRANSACTION]);
				break;
			case SYSID:
				column.setLabelProvider(new ColumnLabelProvider() {
					@Override
					public String getText(Object element) {
						return ((BatchLinkRow) element).getSystemId();
					}
				});
				column.getColumn().setWidth(width[SYSID]);
				break;
			}
			column.getColumn().setText(columnNames[i]);
			column.getColumn().setResizable(true);
			// Tags the column with its creation index so that reSize can find its width even after
			// the display order changes.
			column.getColumn().setData(COL_WIDTH, new Integer(i));
			column.getColumn().setMoveable(false);
		}
			
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
		gridData.grabExcessHorizontalSpace = false;
		table.setLayoutData(gridData);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setFont(JFaceResources.getTextFont());
		Control control = tableViewer.getControl();
		// The table is the viewer's control, so the layout data set here replaces the gridData
		// assigned a few lines above.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 2);			
		// Measures one text line with a GC and asks for a height of SCROLL_LINES lines; for
		// example, a 15 px line height gives a requested height of 75 px.
		GC gc = new GC(control);
		int height = gc.stringExtent("W").y; //$NON-NLS-1$
		// The GC holds a native resource and is disposed as soon as the measurement is taken.
		gc.dispose();
		Point size = control.computeSize(SWT.DEFAULT, height*SCROLL_LINES);
		control.setSize(size);
		gd.heightHint = size.y;
		control.setLayoutData(gd);		
		// rowData is both the content provider and the input; refreshQueue fills its row list and
		// sets it as input again.
		rowData = new BatchLinkData();
		tableViewer.setContentProvider(rowData);
		tableViewer.setColumnProperties(columnNames);
		tableViewer.addSelectionChangedListener(this);
		tableViewer.setInput(rowData);
	}
	
	private void createSessionGroup(Composite parent) {	
		group = new Group(parent, SWT.SHADOW_ETCHED_IN);
		group.setLayout(new GridLayout(1, true));
		group.setText(Messages.SelectJobPage_3);
		sessionslist = new Combo(group, SWT.READ_ONLY);
		gridData = new GridData(SWT.FILL, SWT.NONE, true, true);
		sessionslist.setLayoutData(gridData);
		sessions = new ArrayList<debugBatchSession>();
		// Index 0 is this fixed first entry: getSelectedSession returns null for it, and submitJob
		// creates a new project and session instead of reusing one.
		sessionslist.add(Messages.SelectJobPage_4);
		for (debugSession item : debug.getSessions()) {
			// Only batch sessions that are not already debugging are offered, each added to
			// sessions in the same order as its combo entry.
			if (item.isBatch() && !item.isDebugging()) {
				sessionslist.add(item.getName());
				sessions.add((debugBatchSession)item);
			}
		}
        sessionslist.select(0);
        sessionslist.setSelection(new Point(0, 1));
	}

	/**
	 * Restores the column order from order and each column's width from width[], using the
	 * COL_WIDTH index stored on every column.
	 */
	public void reSize() {
		if (tableViewer != null) {
			Table tab = tableViewer.getTable();
			if (tab != null && !tab.isDisposed()) {
				tab.setColumnOrder(order);
				for (TableColumn column : tab.getColumns()) {
					Integer colid = (Integer) column.getData(COL_WIDTH);
					column.setWidth(width[colid.intValue()]);
				}
			}
		}
	}
	
	@Override
	public boolean isPageComplete() {
		for (int type : new int[]{IMessageProvider.ERROR, IMessageProvider.WARNING, 
				IMessageProvider.INFORMATION}) 
			setMessage(null, type);
		if (autoRefresh) {
			// check the server connection
			autoRefreshError = null;
			refreshQueue();
			// Cleared after the refresh so the connection happens only once; later refreshes from
			// the combo report problems through dialogs.
			autoRefresh = false;
		}
		if (servers.getItemCount() < 1) {
			setErrorMessage(Messages.SelectJobPage_5);
			return false;
		}
		
		if (servers.getSelectionIndex() == -1) {
			setErrorMessage(Messages.SelectJobPage_6);
			return false;
		}
		
		if (autoRefreshError != null) {
			setErrorMessage(autoRefreshError);
			return false;
		}

		if (rowData.getRowlist() == null || rowData.getRowlist().size() < 1) {
			setErrorMessage(Messages.SelectJobPage_7);
			return false;
		}
		if (!isJobSelected) {
			setErrorMessage(Messages.SelectJobPage_8);
			return false;
		}		
		sessionslist.setEnabled(true);
		if (sessionslist.getSelectionIndex() == -1) {
			setErrorMessage(Messages.SelectJobPage_9);
			return false;
		}
		debugBatchSession session = getSelectedSession();
		if (session == null) {
			setMessage(Messages.SelectJobPage_10,IMessageProvider.WARNING);
		} else {
			// A selected session with no monitored files gets a warning here; a session that has
			// files but no data set names gets the next warning.
			if (session.getMonitored(true).size() < 1) {
				setMessage(Messages.SelectJobPage_11,IMessageProvider.WARNING);
			} else {
				if (session.getProtsymlist().size() == 0) {
					setMessage(Messages.SelectJobPage_12,IMessageProvider.WARNING);
				} else 
					return super.isPageComplete();
			}
		}
		return true;
	}
	
	/**
	 * Returns null both for no selection (-1) and for the fixed first entry (0); otherwise it
	 * offsets by one, so ix 2 gives sessions.get(1).
	 */
	private debugBatchSession getSelectedSession() {
		int ix = sessionslist.getSelectionIndex();
		if (ix <= 0) {
			return null;
		} else {
			return sessions.get(ix-1);
		}
	}

	/**
	 * Resolves the selected server, checks it is enabled, clears the rows, sends a
	 * ListQueueMessage over a FileConnection, and interprets the message at index 1 of the reply
	 * as either a status or a queue list.
	 */
	private void refreshQueue() {
		setErrorMessage(null); 
		int ix = servers.getSelectionIndex();
		// With no server selected it returns at once and leaves the current rows untouched.
		if (ix < 0) {
			return;
		} else {
			String name = servers.getItem(ix);
			server = ServerList.getInstance().getFileServer(name);
			if (server == null) {
				showError(Messages.SelectJobPage_13);
				return;
			}
			try {
				// A disabled server, or one whose check throws, is reported through the server
				// itself, and the rows are left untouched.
				if (!server.isEnabled(false)) {
					server.reportCavhconfError(false);
					return;
				}
			} catch (TTException e) {
				server.reportCavhconfError(false, e);
				return;
			}
		}
		// Rows are cleared before the request, so after any failure below the list stays empty and
		// isPageComplete reports that there are no jobs.
		if (rowData.getRowlist() != null)
			rowData.getRowlist().clear();
		ListQueueMessage queue = new ListQueueMessage();
		setMessage(Messages.SelectJobPage_14,IMessageProvider.INFORMATION);
		FileConnection connection = new FileConnection(server);
		try {
			connection.connect(true);
			queue.setUserid(server.getUser());
			int status = 0;
			CVMO cvmo = null;
			CVMI cvmi = new CVMI();
			cvmi.addMessage(queue);
			setMessage(Messages.SelectJobPage_15,IMessageProvider.INFORMATION);
			cvmo = connection.processTomcat(true, new HashMap<String, Object>(),cvmi);
			// The connection error level is narrowed to a short value before it is formatted into
			// the failure message.
			status = (short)connection.getErrorLevel();
			errorText = connection.getErrorMessage();			
			if (cvmo == null) {
				// completely failed connection to the server
				showError(String.format(Messages.SelectJobPage_16,status,errorText));
				return;
			} else {
				ArrayList<BatchLinkRow> jobList = new ArrayList<BatchLinkRow>();
				DebugMessage msg = cvmo.getMessage(1);
				if (msg instanceof StatusMessage) {
					StatusMessage statusmsg = (StatusMessage)msg;
					status = statusmsg.getStatus();
					// Status below 8 counts as a warning, and 8 or above as an error prefixed with
					// SelectJobPage_17. During an auto refresh both cases go to autoRefreshError,
					// so either one keeps the page incomplete.
					if (status < 8) {
						if (autoRefresh) {
							autoRefreshError = statusmsg.getMessage();
						} else {
							showWarning(statusmsg.getMessage());
						}
					} else {
						if (autoRefresh) {
							autoRefreshError = Messages.SelectJobPage_17 + statusmsg.getMessage();	
						} else {
							showError(Messages.SelectJobPage_17 + statusmsg.getMessage());
						}
					}
				} else if (msg instanceof QueueListMessage) {
					QueueListMessage queuelist = (QueueListMessage)msg;
					status = queuelist.getResult();
					errorText = Messages.SelectJobPage_18;
					for (String item : queuelist.getEntries()) {						
						// Each entry is a fixed-column record: job name at 0-8, step name at 8-16,
						// owner at 16-24 and program at 48-56. Columns 24-48 are read later by
						// submitJob. An entry shorter than 56 characters throws here, and the
						// outer catch ends the whole refresh with an error.
						String jobname = item.substring(0,8);
						String stepname = item.substring(8,16);
						String program = item.substring(48,56);
						String owner = item.substring(16,24);
						String imsUsr = "        ";
						String imsTrx = "        ";
						String ipName = null;
						String sysId = null;
						// longer entries also carry the IMS user and transaction,
						// and after those the IP name and system id
						if (item.length() >= 83) {
							// a field that the end of the entry cuts short reads as blanks
							String full = String.format("%-129s", item);
							// For example, an 83-character entry gives IMS user at 68-76 and
							// transaction at 76-84, with the last transaction character coming
							// from the padding.
							imsUsr  = full.substring(68,76);
							imsTrx  = full.substring(76,84);
							// From 107 characters the IP name is at 100-108 and the system id at
							// 108-116. Because padding never truncates, an entry of 140 characters
							// gets characters 129-140 appended to its IP name, while one of 127 or
							// 128 characters appends an empty string.
							if (item.length() >= 107) {
								ipName = full.substring(100, 108);
								sysId  = full.substring(108, 116);
								if (item.length() >= 127)
									ipName+= full.substring(129);
							}
						}
						// A leading zero byte marks an unset field: the IMS user, transaction and
						// system id become eight blanks, and the IP name falls back to the current
						// server's hostname, as it also does when the entry was too short to carry
						// one.
						byte[] testForNullChars = imsUsr.getBytes();
						if ((imsUsr == null) || (testForNullChars[0] == 0))
							imsUsr = "        ";
						testForNullChars = imsTrx.getBytes();
						if ((imsTrx == null) || (testForNullChars[0] == 0))
							imsTrx = "        ";
						if ((ipName == null) || (ipName.getBytes()[0] == 0))
							ipName = server.getHostname();
						if ((sysId == null) || (sysId.getBytes()[0] == 0))
							sysId = "        ";
						// The raw entry travels with the row, and the current server's hostname is
						// also passed; getSelectedJob later reads the row's backup hostname for
						// findCorrectServer.
						BatchLinkRow rw = new BatchLinkRow(jobname, stepname, program,
								owner, imsUsr, imsTrx, ipName, sysId, item, server.getHostname());
						jobList.add(rw);
					}
					
					// The row list is replaced only when the reply has entries; an empty reply
					// leaves the cleared list. Setting the input again redraws the table, and
					// sortOnColumn reapplies any column sort the user chose.
					if (queuelist.getEntries().length > 0)
						rowData.setRowlist(jobList);
				
					tableViewer.setInput(rowData);
					sortOnColumn(table.getSortColumn());
				} else {
					// Any other message type at that position is treated as an unusable reply.
					showError(Messages.SelectJobPage_20);
				}
			}
		} catch (Exception e) {
			// Any exception, including a too-short entry or a connection failure, is logged and
			// shown as one generic error.
			Logger.loggit(e);
			showError(Messages.SelectJobPage_21);
		}
		setMessage(null,IMessageProvider.INFORMATION);
	}
	
	/**
	 * Returns true only after the submission request gets a reply with error level 0. It resolves
	 * the job and its server, uses the chosen session or creates one through the project wizard,
	 * and sends the request over a BatchConnection.
	 */
	public boolean submitJob() {
		String selection = getSelectedJob();
		if (selection == null) {
			isJobSelected = false;
			return false;
		}
		debugBatchSession session = null;
		int ix = sessionslist.getSelectionIndex();
		// No combo selection is treated like the first entry, which means a new session is
		// created.
		if (ix < 0) ix = 0;
		if (ix == 0) {
			projectBatch wizard = new projectBatch();
			IWorkbench workbench = PlatformUI.getWorkbench();
			String jobname = selection.substring(0,8);
			String stepname = selection.substring(8,16);
			String name = String.format(Messages.SelectJobPage_22,jobname,stepname);
			wizard.init(workbench, server.getName(), name); 
			Shell shell = workbench.getActiveWorkbenchWindow().getShell();
			// The page reference is taken after create and before open, so the new project can be
			// read from it once the dialog closes; a cancelled dialog ends the submission with
			// false.
			IntertestWizardDialog dialog = new IntertestWizardDialog(shell, wizard);
			dialog.create();
			ProjectCreationPage page = (ProjectCreationPage) wizard.getPage(ProjectCreationPage.PAGE_NAME);
			int result = dialog.open();
			if (result != Window.OK)
				return false;
			IProject project = page.getProject();
			// The created project must map to a batch session, because the result of getSession is
			// cast directly.
			session = (debugBatchSession)debug.getSession(project);			
		} else {
			session = sessions.get(ix-1);
		}
		// The 24-character field between the owner and program columns is converted with HexUtil
		// and stored as the session token.
		String sToken = selection.substring(24,48);
		session.setSToken(HexUtil.HextoBytes(sToken));
		// The session is rebound to the current server when it has none or one with a different
		// name, compared ignoring case.
		if ((session.getServer() == null) || (!server.getName().equalsIgnoreCase(session.getServer().getName())))
			session.setServer(server);
		ListQueueMessage queue = new ListQueueMessage();		
		BatchConnection connection = new BatchConnection(server);
		try {
			connection.connect(true);
			setMessage(Messages.SelectJobPage_23,IMessageProvider.INFORMATION);
			CVMI cvmi = new CVMI(); 
			queue.setUID(session.getUID());
			queue.setUserid(server.getUser()); 
			queue.setSelection(selection);
			ResourceProperty store = session.getStore();
			errorText = null;
			if (store.getBoolean("PL/I")) {
				queue.setSubmessageID((short)1);
			}
	        String endevorfile = store.getString("protsymEndevor");
			// Messages go into the CVMI in this order: queue selection, one MonitorMessage per
			// monitored file, one GDSNMessage per data set name, and the signon last.
			cvmi.addMessage(queue);
			for (debugFile file : session.getMonitored(true)) 
				cvmi.addMessage(new MonitorMessage(file));
			for (String item : session.getProtsymlist()) {
				GDSNMessage msg = new GDSNMessage();
				msg.setDSName(item); 
				// Only the data set name equal to the protsymEndevor setting gets a submessage id,
				// 257 when settingsForceASM is on and 1 otherwise.
				if (item.equals(endevorfile)) {
					if (store.getBoolean("settingsForceASM")) {
						msg.setSubmessageID((short)257);
					} else {
						msg.setSubmessageID((short)1);
					}
				} 
				cvmi.addMessage(msg);
			}
			SignonMessage signOnMessage = new SignonMessage();
			signOnMessage.setUserid(server.getUser());
			signOnMessage.setPassword(server.getPassword());
			cvmi.addMessage(signOnMessage);
			// setDebug is paired with resetDebug on the failure path below, so a failed submission
			// returns the session to its prior state.
			session.setDebug();
			connection.setDebugSession(session);
			CVMO cvmo = connection.process(cvmi);
			// A nonzero error level or a null reply both count as failure: the session is reset,
			// an error dialog opens, the connection is closed and false is returned.
			if (connection.getErrorLevel() != 0 || cvmo == null) {
				session.resetDebug(); 
				showError(String.format(Messages.SelectJobPage_24, 
						connection.getErrorLevel(), connection.getErrorMessage())); 
				connection.disconnect();
				return false;
			} else {				
				errorText = Messages.SelectJobPage_25;
				// Listeners receive an event built from the request CVMI, not from the reply.
				debugEvent event = new debugEvent(cvmi,null);						
				session.fireDebugMessageListeners(event);
				return true;
			}			
		} catch (Exception e) {
			Logger.loggit(e);
			showError(Messages.SelectJobPage_26);
			return false;
		}
	}
	
	/**
	 * Records the text in errorText and opens a modal error dialog titled with the wizard's window
	 * title.
	 */
	private void showError(String message) {
		this.errorText = message;
		MessageDialog.openError(this.getShell(), this.getWizard().getWindowTitle(),
				message);
	}

	/**
	 * Works like showError but opens a warning dialog.
	 */
	private void showWarning(String message) {
		this.errorText = message;
		MessageDialog.openWarning(this.getShell(), this.getWizard().getWindowTitle(),
				message);
	}
	
	@Override
	public void widgetDefaultSelected(SelectionEvent event) {
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// Only the server combo triggers a refresh; a session change just updates the buttons,
		// which runs isPageComplete again.
		if (servers.equals(event.widget))
			refreshQueue();
		getWizard().getContainer().updateButtons();
	}
	
	/**
	 * Uses only the first selected row even though the table allows multiple selection. If the
	 * row's IP name resolves to a different address than the current server, it calls
	 * findCorrectServer, which may switch server; when that fails the result is null.
	 */
	private String getSelectedJob() {
		String jobSelected = null;		
		ISelection selection = tableViewer.getSelection();
		Object[] objs = ((IStructuredSelection) selection).toArray();
		int cnt = objs.length;
		if (cnt > 0) {
			BatchLinkRow rw = (BatchLinkRow) objs[0];
			jobSelected  = rw.getSelection();
			String ipName = rw.getIpName().trim();
			String sysId    = rw.getSystemId().trim();
			
			// if it is for a different server, let's try and find the correct one
			if (!sameIPaddress(server.getHostname(), ipName)) {
				boolean serverFound = findCorrectServer(ipName, sysId, rw.getBackupHostname());	
				if (!serverFound)
					jobSelected = null;
			}
		}
		return jobSelected;
	}
	
	/**
	 * Tries three ways in turn: an available listed server whose address matches ipName; asking
	 * the current server, through a BlsEnqMessage, for the port that serves that address; and, if
	 * that request throws, an available listed server matching backupHostname.
	 */
	private boolean findCorrectServer(String ipName, String sysId, String backupHostname) {
		boolean serverFound = false;
		// first check to see if we already have it defined in the server list
		for (int i=0; !serverFound && i < serverlist.size(); i++) {
			FileServer srvr = serverlist.get(i);
			if (srvr.getStatusText().equalsIgnoreCase("Available")) {
				if (sameIPaddress(srvr.getHostname(),ipName)) {
					server = srvr;
					return true;
				}
			}
		}
					
		// if not, ask the current server for the port to use for that IP address
		if (!serverFound) {
			BlsEnqMessage enqMsg = new BlsEnqMessage();
			FileConnection connection = new FileConnection(server);
			try {
				connection.connect(true);
				setMessage("Finding Server",IMessageProvider.INFORMATION);
				CVMI cvmi = new CVMI();
				enqMsg.setEnqId(null);
				// An unresolvable ipName throws UnknownHostException here, which leads to the
				// backup-hostname fallback below.
				String ipAddr = InetAddress.getByName(ipName).getHostAddress();
				enqMsg.setLocalHost(ipAddr);
				errorText = null;
				cvmi.addMessage(enqMsg);
				CVMO cvmo = connection.processTomcat(true,new HashMap<String, Object>(),cvmi);
				if (connection.getErrorLevel() != 0 || cvmo == null) {
					showError(String.format(Messages.SelectJobPage_33,sysId)); 
					setMessage(null);
					return false;
				} else {				
					errorText = Messages.SelectJobPage_34;
					int statusRc = 0;
					String statusMsg = "";
					// Message id 18 is a status reply, and it only shows an error. Id 51 is the
					// reply that supplies the port, and it is the only case that sets serverFound.
					// Every other id shows an error, so the method returns false unless an id 51
					// message arrives.
					for (DebugMessage message : cvmo.getMessages()) {
						switch (message.getMessageID()) {
						case 18: 
							StatusMessage smsg = (StatusMessage) message;
							statusRc = smsg.getStatus(); 
							statusMsg= smsg.getMessage();
							showError(String.format(Messages.SelectJobPage_33,sysId,statusRc,statusMsg));
							break;
						case 51:
							BlsEnqMessage blsMsg = (BlsEnqMessage)message;
							String port = blsMsg.getPort();
							if (port == null || port.trim().length() == 0)
								port = blsMsg.getSysplexPort();
							// A port that is not a number throws NumberFormatException, which is
							// handled by the fallback in the catch block.
							int portNum = Integer.parseInt(port);
							
							// replace any server entry of the same name with a new
							// entry named "sysId:port", keeping its protocol
							String serverName = sysId + ":" + port;
							String tempProtocol = server.getProtocol();
							server = new FileServer(serverName, ipName, portNum, "");
							serverFound = true;
							// Any existing entries with the same name, ignoring case, are removed.
							// The new entry inherits the protocol of the last one removed, or that
							// of the server asked if there was none.
							for (FileServer item : serverlist) {
								if (serverName.equalsIgnoreCase(item.getName())) { 
									tempProtocol = item.getProtocol();
									ServerList.getInstance().removeServerElement(item);
								}
							}
							server.setProtocol(tempProtocol);
							// The new entry joins the shared ServerList, so later lookups by that
							// name find it.
							ServerList.getInstance().addServerElement(server);
							break;
						default:
							statusMsg = String.format(Messages.SelectJobPage_35,sysId);
							statusRc = 32;
							showError(statusMsg);
							break;
						}
					}
				}
			} catch (Exception e) {
				// we might not be able to connect to the particular sysplex
				// member which sysId is for now, but that doesn't mean we
				// won't be able to connect to another member of the plex.
				//
				// Let's see if we are in that position and proceed accordingly
				for (int i=0; !serverFound && i < serverlist.size(); i++) {
					FileServer srvr = serverlist.get(i);
					if (srvr.getStatusText().equalsIgnoreCase("Available")) {
						if (sameIPaddress(srvr.getHostname(),backupHostname)) {
							server = srvr;
							return true;
						}
					}
				}
				
				// Reached only when no available server matches the backup hostname; the failure
				// is logged and shown, and false is returned.
				Logger.loggit(e);
				showError(Messages.SelectJobPage_26);	
				
			}
		}
	    return serverFound;
	}
	
	/**
	 * Compares the resolved address strings, so two different spellings of the same host count as
	 * equal. If either name cannot be resolved, the trace is printed and the result is false.
	 */
	private boolean sameIPaddress(String host1, String host2) {
		boolean result = true;
		try {
			String ip1 = InetAddress.getByName(host1).getHostAddress();
			String ip2 = InetAddress.getByName(host2).getHostAddress();
			if (!ip1.equalsIgnoreCase(ip2)) {
				return false;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Computes the pixel widths once, from the width of 'W' in the parent's font; for example, an
	 * 8 px 'W' gives 15 × 8 = 120 px for every column. Later calls keep the existing array.
	 */
	private void checkWidth(Composite parent) {
        if ((width == null) && (parent != null)) {
                GC gc = new GC(parent);
                gc.setFont(parent.getFont());
                final int CHAR_WIDTH = gc.getCharWidth('W');
                gc.dispose();
                width = new int[COLUMN_WIDTHS.length];
                for (int j=0; j<COLUMN_WIDTHS.length; j++) 
                	width[j] = COLUMN_WIDTHS[j] * CHAR_WIDTH;
        }
	}
	
	/**
	 * Clicking the current sort column flips its direction; clicking any other column makes it the
	 * sort column in ascending order.
	 */
	private void createColumnSorter() {
		if (tableViewer != null) {
			Table tab = tableViewer.getTable();
			if (tab != null && !tab.isDisposed()) {
				for (TableColumn column : tab.getColumns()) {
					column.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							TableColumn col = (TableColumn)e.widget;
							Table t         = col.getParent();
							if (col.equals(t.getSortColumn())) {
								t.setSortDirection((t.getSortDirection() == SWT.UP) ? SWT.DOWN : SWT.UP);
							} else {
								t.setSortColumn(col);
								t.setSortDirection(SWT.UP);
							}
							sortOnColumn(col);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Picks a comparator by matching the header text, ignoring case, against fixed English labels;
	 * any header that matches none of them sorts by system id. It always sorts ascending, reverses
	 * the list when the table's direction is DOWN, and then refreshes the viewer. A null column
	 * does nothing.
	 */
	private void sortOnColumn(TableColumn column) {
		if (column != null) {
			String columnName = column.getText();
			if (columnName.equalsIgnoreCase("Job Name")) {
				Collections.sort(rowData.getRowlist(), new Comparator<BatchLinkRow>() {
					public int compare(BatchLinkRow r1, BatchLinkRow r2) {
						return r1.getJobname().compareToIgnoreCase(r2.getJobname());
					}
				});
			} else if (columnName.equalsIgnoreCase("Step Name")) {
				Collections.sort(rowData.getRowlist(), new Comparator<BatchLinkRow>() {
					public int compare(BatchLinkRow r1, BatchLinkRow r2) {
						return r1.getStepname().compareToIgnoreCase(r2.getStepname());
					}
				});
			} else if (columnName.equalsIgnoreCase("Program")) {
				Collections.sort(rowData.getRowlist(), new Comparator<BatchLinkRow>() {
					public int compare(BatchLinkRow r1, BatchLinkRow r2) {
						return r1.getProgram().compareToIgnoreCase(r2.getProgram());
					}
				});
			} else if (columnName.equalsIgnoreCase("Owner")) {
				Collections.sort(rowData.getRowlist(), new Comparator<BatchLinkRow>() {
					public int compare(BatchLinkRow r1, BatchLinkRow r2) {
						return r1.getOwner().compareToIgnoreCase(r2.getOwner());
					}
				});
			} else if (columnName.equalsIgnoreCase("User ID")) {
				Collections.sort(rowData.getRowlist(), new Comparator<BatchLinkRow>() {
					public int compare(BatchLinkRow r1, BatchLinkRow r2) {
						return r1.getImsUserId().compareToIgnoreCase(r2.getImsUserId());
					}
				});
			} else if (columnName.equalsIgnoreCase("Transaction")) {
				Collections.sort(rowData.getRowlist(), new Comparator<BatchLinkRow>() {
					public int compare(BatchLinkRow r1, BatchLinkRow r2) {
						return r1.getImsTransaction().compareToIgnoreCase(r2.getImsTransaction());
					}
				});				
			} else {
				Collections.sort(rowData.getRowlist(), new Comparator<BatchLinkRow>() {
					public int compare(BatchLinkRow r1, BatchLinkRow r2) {
						return r1.getSystemId().compareToIgnoreCase(r2.getSystemId());
					}
				});				
			}		
			if (table != null && !table.isDisposed()) {
				int sortDirection = table.getSortDirection();
				if (sortDirection == SWT.DOWN) 
					Collections.reverse(rowData.getRowlist());
			}
			if (tableViewer != null) tableViewer.refresh();
		}
	}
			
    /**
     * Sets isJobSelected according to whether any row is selected, clears the error message, and
     * updates the buttons, which runs isPageComplete again.
     */
    public void selectionChanged(SelectionChangedEvent event) {
    	if (((IStructuredSelection) tableViewer.getSelection()).toArray().length > 0)
    		isJobSelected = true;
    	else
    		isJobSelected = false;
    	setErrorMessage(null);
    	wizard.getContainer().updateButtons();
    }			
}
