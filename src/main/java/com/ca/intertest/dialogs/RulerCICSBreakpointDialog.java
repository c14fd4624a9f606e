package com.ca.intertest.dialogs;

import com.ca.intertest.common.IConstants;
import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 *  display and delete breakpoints for an editor's logical markers
 *  - allow single selections for a change in stackframes
 *  - allow multiple selections and unselections to delete
 */

public class RulerCICSBreakpointDialog extends IntertestDialog {
    
    static final String cacopyright = "Copyright \ufffd 2017 Example Corp";
    
    private IMarker[] markers = null;
    private List markerView   = null;
    /**
     * true: single selection, used to change the stack frame. false: multiple selection, used to
     * delete markers. Defaults to true.
     */
    private boolean change   = true;
    /**
     * These copy the list's selection in okPressed, because the List is disposed once the dialog
     * closes. They hold meaningful values only after OK. ix is -1 when nothing is selected, and
     * ixArray is null until OK is pressed.
     */
    private int ix=0, ixCount=0;
    private int[] ixArray;

    /**
     * Constructs a RulerCICSBreakpointDialog object. Clients who create
     * instances of this dialog should use the constructor.
     * 
     * @param parentShell
     * @param change - decides whether we are working on 
     * 	a unique selection or multiple markers for deletion
     */
    public RulerCICSBreakpointDialog(Shell parentShell, boolean change) {
        // change is set before the shell is created, so configureShell and createDialogArea see
        // it.
        this(parentShell);
        this.change = change;
    }
    
    /**
     * Constructs a RulerCICSBreakpointDialog object. Clients who create
     * instances of this dialog should use the constructor.
     * 
     * @param parentShell
     */
    public RulerCICSBreakpointDialog(Shell parentShell) {
        super(parentShell);
    }

    /**
     * Constructs a RulerCICSBreakpointDialog object. Clients who create
     * instances of this dialog should use the constructor.
     * 
     * @param parentShell
     */
    public RulerCICSBreakpointDialog(IShellProvider parentShell) {
        super(parentShell);
    }

    /** Initialize the dialog with the correct context for help
     * @param markers - the list of markers to choose from
     */
    public void init(IMarker[] markers) {
        this.markers = markers;

        CONTEXT_ID = "abstractBreakpointPage";//$NON-NLS-1$
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
     */
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        String title = change ? 
        		Messages.RulerCICSBreakpointDialog_1 : 
        			Messages.RulerCICSBreakpointDialog_2;
        newShell.setText(title);
    }

	/**
	 * returns the index of the selected item in the list
	 * 
	 * @return index of the selected item in the list
	 * @see org.eclipse.swt.widgets.List#getSelectionIndex()
	 */
	public int getSelectedIndex() {
		return ix;
	}

	/**
	 * returns the count of selected items in the list
	 * 
	 * @return count of selected items in the list
	 * @see org.eclipse.swt.widgets.List#getSelectionCount()
	 */
	public int getSelectionCount() {
		return ixCount;
	}

	/**
	 * the indices of the selected items, relative to zero, in the order they
	 * were selected
	 * 
	 * @return the indices of the selected items, relative to zero, in the order
	 *         they were selected
	 * @see org.eclipse.swt.widgets.List#getSelectionIndices()
	 */
	public int[] getSelectionIndices() {
		return ixArray;
	}

	/**
	 * Creates and lays out the marker list of the dialog and, when
	 * markers are to be deleted, the select all and deselect all buttons.
	 * 
	 * @param parent
	 *            the parent composite to contain the dialog area
	 * @return the dialog area control
	 */
    protected Control createDialogArea(Composite parent) {
    	
        Composite composite = (Composite) super.createDialogArea(parent);

        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        composite.setLayout(new GridLayout(1, true));

        String[] markerList = null;
        
        Composite dcomp = new Composite(composite, SWT.NONE);
        dcomp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        dcomp.setLayout(new GridLayout(1, true));
        
        Group group = new Group(dcomp, SWT.NONE);
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        group.setLayout(new GridLayout(1, true));
        String text = change ? 
        		Messages.RulerCICSBreakpointDialog_3 : 
        			Messages.RulerCICSBreakpointDialog_4;
        group.setText(text); 
        
        int viewStyle = SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER;
        if (change)
            viewStyle |= SWT.SINGLE;
        else
            viewStyle |= SWT.MULTI;
        
        markerView = new List(group, viewStyle);
        markerView.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
                true, true));
        
        if (markers == null || markers.length <= 0) {
            markerList = new String[1];
            markerList[0] = Messages.RulerCICSBreakpointDialog_5;
        }else {
            // One item per marker, in the same order, so the returned selection indices index
            // straight into the markers array.
            markerList = getMarkerItems();
        	markerView.setItems(markerList);
        }
            
        
        // A double-click acts like OK. In delete mode it still asks for confirmation.
        markerView.addMouseListener(
            new MouseListener() {
                public void mouseDoubleClick(MouseEvent e) {
                    okPressed();
                }
                public void mouseDown(MouseEvent e) {
                }
                public void mouseUp(MouseEvent e) {
                }
            });

        // Select all and deselect all are offered only in delete mode, where the list allows
        // multiple selection.
        if (!change) {
            
            Composite buttonGroup = new Composite(dcomp, SWT.NONE);
            buttonGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            buttonGroup.setLayout(new GridLayout(2, false));
            
            Button selectAll = new Button(buttonGroup, SWT.NONE);
            selectAll.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, true));
            selectAll.setText(Messages.RulerCICSBreakpointDialog_6);
            selectAll.addSelectionListener(new SelectionListener() {
                public void widgetDefaultSelected(SelectionEvent e) {
                }
                public void widgetSelected(SelectionEvent e) {
                    markerView.selectAll();
                }
            } );
        
            Button deselectAll = new Button(buttonGroup, SWT.NONE);
            deselectAll.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, true));
            deselectAll.setText(Messages.RulerCICSBreakpointDialog_7);
            deselectAll.addSelectionListener(new SelectionListener() {
                public void widgetDefaultSelected(SelectionEvent e) {
                }
                public void widgetSelected(SelectionEvent e) {
                    markerView.deselectAll();
                }
            } );

            selectAll.pack(true);
            deselectAll.pack(true);
            
        }
        return composite;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    protected void okPressed() {
        
        // The selection is captured before super.okPressed disposes markerView.
        ixCount  = markerView.getSelectionCount();
        ixArray  = markerView.getSelectionIndices();
        ix       = markerView.getSelectionIndex();

        if (change) {
            super.okPressed();
        } else {
            boolean choice = MessageDialog.openQuestion( getShell(), 
            		Messages.RulerCICSBreakpointDialog_8, 
			        Messages.RulerCICSBreakpointDialog_9);

			// Answering No keeps the dialog open. The fields captured above are overwritten by the
			// next OK.
			if (!choice) {
				return;
			}
			super.okPressed();
        }
        
    }

    /**
     * Builds one display line per marker. For a conditional breakpoint: a prefix, the statement
     * number, the left variable, the operator, then the right variable; any other type gets a
     * prefix and the statement number. stmtNumber must be an Integer attribute. If a marker throws
     * CoreException, it is logged and its item stays null.
     */
    protected String[] getMarkerItems() {
        
        String[] items = new String[markers.length];
        for (int i=0; i<markers.length; i++) {
            try {
                
                String type = markers[i].getType();              
                String text = null;
                StringBuffer buildText = new StringBuffer();
                if (type.equals("com.ca.intertest.breakpoint.conditional")) { //$NON-NLS-1$
                    buildText.append(Messages.RulerCICSBreakpointDialog_10);
                    buildText.append(
                    		((Integer)markers[i].getAttribute(
                    				"stmtNumber")). //$NON-NLS-1$
                    				toString() + 
                    					Messages.RulerCICSBreakpointDialog_18);
                    buildText.append (
                    		((String)markers[i].getAttribute(
                    				"left_variable")) +  //$NON-NLS-1$
                    		  Messages.RulerCICSBreakpointDialog_19);
                    // The operator attribute is 1-based: operator 3 selects OPERATOR_TEXTS[2].
                    // Only the first two characters are shown, followed by three spaces, so each
                    // operator text needs at least two characters.
                    Integer oper = 
                    	(Integer)markers[i].getAttribute(
                    			"operator"); //$NON-NLS-1$
                    buildText.append(
                    		IConstants.OPERATOR_TEXTS[oper.intValue()-1].substring(0,2) 
                    		+ "   "); //$NON-NLS-1$
                    buildText.append(
                    		(String)markers[i].getAttribute(
                    				"right_variable")); //$NON-NLS-1$
                    text = buildText.toString();
                } else {
                    buildText.append(Messages.RulerCICSBreakpointDialog_14);
                    buildText.append(((Integer)markers[i].getAttribute(
                    		"stmtNumber")).toString()); //$NON-NLS-1$
                    text = buildText.toString();
                }
                items[i] = text;
            } catch (CoreException e) {
                Logger.loggit(e);
            }
        }
        return items;
    } //getMarkerItems()

}
