package com.ca.intertest.wizards;

import com.ca.intertest.common.Messages;
import com.ca.intertest.common.TreeObject;
import com.ca.intertest.common.decorator;
import com.ca.intertest.ui.lister.ListerEditor;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;

/**
 * Display the cell list for display memory.
 */
public class ChannelDisplayPage extends WizardPage
{
	@SuppressWarnings("unused")
	static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";

	/** button ID for the previous page */
	public static final int PrePageID = 1024;

	/** button ID for the dump */
	public static final int DumpID = 1025;


	private TreeViewer viewer;
	private ListerEditor editor;
	private IResource resource;
	private Action doubleClickAction; // Double click action
	private static final String COL_WIDTH = "column_width";
	/**
	 * Column widths are given in characters and become pixels in checkWidth, using the width of
	 * 'W'. For example, 24 columns at 8 pixels each gives 192.
	 */
	private static final int[] COLUMN_WIDTHS = { 24, 5, 7, 7, 28};

	private int[] width = null;
	private ChannelData channel;

	private String cmd = ""; //$NON-NLS-1$

	private final String CONTEXT_HELP_ID = "com.ca.intertest.channelDisplayPage"; //$NON-NLS-1$

	/**
	 * Constructor of wizard page
	 *
	 * @param pageName
	 */
	public ChannelDisplayPage(String pageName)
	{
		super(pageName);
	}

	/**
	 * Initialise with the resource and the editor it's from
	 *
	 * @param lsteditor
	 */
	public void init(ListerEditor lsteditor)
	{
		editor = lsteditor;
		resource = lsteditor.getResource();
	}

	/**
	 * Create the controls on the page
	 */
	public void createControl(Composite parent)
	{
		checkWidth(parent);
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		composite.setLayout(layout);

		// Add the tree
		viewer = new TreeViewer(composite, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.FULL_SELECTION | SWT.BORDER);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		int fWidth = 80;
		int fHeight = 16;
		data.widthHint = convertWidthInCharsToPixels(fWidth);
		data.heightHint = convertHeightInCharsToPixels(fHeight);

		Tree tree = viewer.getTree();
		tree.setLayoutData(data);

		tree.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				TreeItem item = (TreeItem) e.item;
				cmd = getCmd((TreeObject) item.getData());
				getContainer().updateButtons();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
				TreeItem item = (TreeItem) e.item;
				cmd = getCmd((TreeObject) item.getData());
				getContainer().updateButtons();
			}
		});

		// set the columns
		String[] labels = { Messages.ChannelDisplayPage_4, Messages.ChannelDisplayPage_5, Messages.ChannelDisplayPage_6, Messages.ChannelDisplayPage_7, Messages.ChannelDisplayPage_8 }; //$NON-NLS-1$
		int[] styles = { 16385, SWT.LEFT, SWT.LEFT, SWT.LEFT,
					SWT.LEFT};
		for (int columnIndex = 0; columnIndex < labels.length; columnIndex++)
		{
			TreeViewerColumn column = new TreeViewerColumn(viewer,
					styles[columnIndex]);
			switch (columnIndex)
			{
				case 0:
					column.setLabelProvider(new ContainerColumnLabelProvider(columnIndex));
					break;
				default:
					column.setLabelProvider(new ContainerColumnLabelProvider(columnIndex));
					break;
			}
			column.getColumn().setText(labels[columnIndex]);
			column.getColumn().setResizable(true);
			column.getColumn().setData(COL_WIDTH, new Integer(columnIndex));
			column.getColumn().setMoveable(false);
			column.getColumn().setWidth(width[columnIndex]);
			column.getColumn().addControlListener(new ControlListener()
			{
				public void controlMoved(ControlEvent e)
				{
				}

				public void controlResized(ControlEvent e)
				{
					TreeColumn column = (TreeColumn) e.getSource();
					if (!column.isDisposed())
					{
						Integer id = (Integer) column.getData(COL_WIDTH);
						// Resizing a column writes its width back into the shared array, using the
						// index stored on the column. A page created again in the same instance
						// therefore keeps the user's widths.
						width[id] = column.getWidth();
					}
				}
			});
		}

		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);

		viewer.setAutoExpandLevel(2);

		channel = new ChannelData(resource, editor);
		viewer.setContentProvider(channel);
		viewer.setColumnProperties(labels);

		// Wire up the double click action
		makeActions();
		hookDoubleClickAction();

		// The content provider must be set before setInput. Setting the input triggers
		// getElements, which sends the channel request.
		viewer.setInput(channel);

		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(parent, CONTEXT_HELP_ID);

		setControl(composite);
	}

	private void checkWidth(Composite parent)
	{
		// Widths are calculated only once. Later calls keep the widths the user has adjusted.
		if (width == null && parent != null)
		{
			// first time in,
			GC gc = new GC(parent);
			gc.setFont(parent.getFont());
			int CHAR_WIDTH = gc.getCharWidth('W');
			gc.dispose();

			// calculate size based on char size
			width = new int[COLUMN_WIDTHS.length];
			for (int j = 0; j < COLUMN_WIDTHS.length; j++)
				width[j] = COLUMN_WIDTHS[j] * CHAR_WIDTH;
		}
	}

	/**
	 * Add the double click listener.
	 */
	private void hookDoubleClickAction()
	{
		viewer.addDoubleClickListener(new IDoubleClickListener()
		{
			public void doubleClick(DoubleClickEvent event)
			{
				doubleClickAction.run();
			}
		});
	}

	/**
	 * Make the actions for this viewer.
	 */
	private void makeActions()
	{

		doubleClickAction = new Action()
		{
			/*
			 * (non-Javadoc)
			 *
			 * @see org.eclipse.jface.action.Action#run()
			 */
			public void run()
			{
				ISelection selection = viewer.getSelection();
				Object obj = ((IStructuredSelection) selection)
						.getFirstElement();
				if (obj instanceof TreeObject)
				{
					// A double-click rebuilds the command from the clicked node and presses the
					// dump button directly. This assumes the container is a MemoryWizardDialog.
					cmd = getCmd((TreeObject) obj);
					MemoryWizardDialog container = (MemoryWizardDialog) getContainer();
					container.buttonPressed(DumpID);
				}
			}
		};
	}

	/**
	 * Return the command
	 *
	 * @return the command
	 */
	public String getCmd(TreeObject treeobject)
	{
		// The command has the form "/address/00000000/00000000/length/". Root channel nodes have
		// no "length" attribute, so that part follows from what getAttribute returns for a missing
		// attribute.
		return "/" + treeobject.getAddress().getAddrString()
				+ "/00000000/00000000/" +
				treeobject.getAttribute("length") + "/";
	}

	/**
	 * Return the short name of the program
	 *
	 * @return the progid
	 */
	public String getProgid()
	{
		return decorator.getShortName(resource);
	}

	/**
	 * Handle the viewer messages
	 *
	 * @param event
	 */
	public void handleEvent(Event event)
	{
		getWizard().getContainer().updateButtons();
	}

	/**
	 * Return a reference to the next page
	 *
	 */
	public IWizardPage getNextPage()
	{
		CoreDumpPage dumpPage = (CoreDumpPage) getWizard().getPage(
				IMemoryWizard.dumppageName);
		// The dump page is given the command taken from the latest selection each time the next
		// page is requested.
		dumpPage.initCmd(editor, cmd, false);
		return dumpPage;
	}

	/**
	 * Return the text...
	 */
	public class ContainerColumnLabelProvider extends ColumnLabelProvider
	{
		private int cellIX; // which cell

		/**
		 * Set to the cell index that we are dealing with.
		 *
		 * @param columnIndex
		 */
		public ContainerColumnLabelProvider(int columnIndex)
		{
			cellIX = columnIndex;
		}

		/**
		 * Return the correct value depending on column index
		 */
		public String getText(Object element)
		{
			if (element instanceof TreeObject)
			{
				TreeObject tree = (TreeObject) element;
				// Channel rows, at level 1, fill only the name column. Container and segment rows
				// fill every column from their attributes.
				if (!tree.getAttribute("level").equals("1"))
				{
					switch (cellIX)
					{
						case 0:
							return tree.getName() ;
						case 1:
							return "   " + tree.getAttribute("curr") ;
						case 2:
							return tree.getAttribute("cpgid") ;
						case 3:
							return tree.getAttribute("length") ;
						case 4:
							return tree.getAttribute("data") ;
					}
				}
				else if (cellIX == 0)
					return tree.getName();
			}
			return " ";
		}
	}

	/**
	 * Determine whether the page is complete, here: we have at
	 * least one row to process
	 *
	 * Because we have an error message, we need the page to be valid in order
	 * for the error to be shown
	 */
	public boolean isPageComplete()
	{
		// getElements may send the channel request on the first call. This check also sets or
		// clears the page error message as a side effect.
		boolean ok = (channel != null && channel.getElements(null).length > 0);
		if (!ok)
			setErrorMessage(Messages.ChannelDisplayPage_21);
		else
			setErrorMessage(null);
		return ok;
	}

	/**
	 * We are flipping to the next page. We only want the flip function to be
	 * enabled if some one has selected a cell in the tree
	 */
	public boolean canFlipToNextPage()
	{
		if (isPageComplete())
		{
			// Moving to the next page also needs a tree row to have been selected, so that a
			// command has been built.
			if (cmd.length() > 0)
				return true;
			return false;
		}
		return false;
	}
}
