/*
 * Asks for the pointer of a based PL/I object. The user picks from a sorted drop-down of the
 * PLIVariable entries in the supplied map, or types a name, and may enter comma-separated
 * subscripts. init must be called before the dialog opens, because the group title and combo
 * contents come from what it stores. On OK, the name and subscripts are uppercased, and a listed
 * pointer's subscript count is checked against its dimensions. A failed check shows a warning and
 * leaves the dialog open.
 */
package com.ca.intertest.dialogs;

import com.ca.intertest.attributes.Attribute;
import com.ca.intertest.common.Messages;
import com.ca.intertest.common.PLIVariable;
import com.ca.intertest.common.TreeObject;
import com.ca.intertest.common.verifytoUpperCase;

import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to obtain the PL/I Pointer name
 */
public class PLIPointerDialog extends IntertestDialog {
	static final String cacopyright = "Copyright \ufffd 2017 CA";
	final static String NULL_STRING="";
	private String title = Messages.PLIPointerDialog_title;
	private Combo pointerCombo;
	/**
	 * Set only by a list selection and cleared by cancel; while it is null, a typed name is
	 * accepted without any subscript check.
	 */
	private TreeObject pointerObject;
	private String pointerName = NULL_STRING;
	private String subtitle;
	private HashMap<String,TreeObject> pointerObjects;
	/**
	 * Holds all map keys in sorted order; because the combo skips non-PLIVariable entries, combo
	 * indexes need not match positions in this array.
	 */
	private Object[] keys;
	private Text subscriptText;
	private String subscripts = "";//$NON-NLS-1$
	/**
	 * Warning text that verifySelection leaves for okPressed to show.
	 */
	private String errMsg = "";
	public PLIPointerDialog(Shell parentShell) {
		super(parentShell);
	}

	public PLIPointerDialog(IShellProvider parentShell) {
		super(parentShell);

	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}

	/**
	 * Set the begin variables for the pliPointerDialog to operate
	 * @param ptrObjects the list of pointer objects
	 * @param basedObject the current based object object
	 */
	public void init(HashMap<String,TreeObject> ptrObjects,TreeObject basedObject) {
		CONTEXT_ID = "watchdataview";//$NON-NLS-1$
		pointerObjects = ptrObjects;
		// basedObject must not be null; its name fills the group title through the subtitle
		// format.
		subtitle=String.format(Messages.PLIPointerDialog_subtitle,basedObject.getName());

	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = (GridLayout) composite.getLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		GridData gridData = new GridData(SWT.LEFT, SWT.FILL, true, true);		
		composite.setLayoutData(gridData);
		createPointerGroup(composite);
		return composite;
	}

	private void createPointerGroup(Composite parent) {
        Group source = new Group(parent, SWT.SHADOW_ETCHED_IN);
        source.setLayout(new GridLayout(2, true));
        source.setText(subtitle);
        Label pointerLabel= new Label(source, SWT.NONE);
        pointerLabel.setText(Messages.PLIPointerDialog_pointerLabel);
        GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        gridData.horizontalSpan = 1;
        pointerLabel.setLayoutData(gridData);
        
        // Editable rather than read-only, so a pointer name that is not in the list can also be
        // typed.
        pointerCombo= new Combo(source, SWT.DROP_DOWN
                | SWT.V_SCROLL);
        
        gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        gridData.horizontalSpan = 1;
        pointerCombo.setTextLimit(40);
        pointerCombo.setToolTipText(Messages.PLIPointerDialog_pointerComboToolTip);
        gridData.grabExcessHorizontalSpace = false;
      
        keys = pointerObjects.keySet().toArray();
		// The map has String keys, so this sort lists the pointers alphabetically.
		Arrays.sort(keys);
		for(Object key:keys)
		{
			TreeObject tree = pointerObjects.get(key);
			if (tree instanceof PLIVariable)
				pointerCombo.add(key.toString());
		}

		pointerCombo.setLayoutData(gridData);
		pointerCombo.addSelectionListener(new SelectionListener()
        {

            public void widgetDefaultSelected(SelectionEvent e)
            {
            }

            public void widgetSelected(SelectionEvent e)
            {                 
                int index =pointerCombo.getSelectionIndex();
                // the combo only lists PL/I variables, so look up by the item text
                pointerObject=pointerObjects.get(pointerCombo.getItem(index));
            }
        });
        Label subscriptLabel= new Label(source, SWT.NONE);
        subscriptLabel.setText(Messages.PLIPointerDialog_subscriptLabel);
        gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        gridData.widthHint = 120;
        gridData.horizontalSpan = 1;
        subscriptLabel.setLayoutData(gridData);
        subscriptText = new Text(source, SWT.BORDER);
		subscriptText.setText(NULL_STRING);
        gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        gridData.horizontalSpan = 1;
        gridData.widthHint = 120;
        subscriptText.setTextLimit(60);
		subscriptText.setToolTipText(Messages.PLIPointerDialog_subscriptTextToolTip);
        
        subscriptText.setLayoutData(gridData);
        subscriptText.addVerifyListener(new verifytoUpperCase());
        
	}

	@Override
	protected void okPressed() {
		subscripts = subscriptText.getText().toUpperCase(); //This protects the user from mixed case input

		// On failure, the dialog stays open so the user can correct the input.
		if (verifySelection())
			super.okPressed();
		else
			MessageDialog.openWarning(null,title,errMsg);
	}

	/**
	 * Returns true in two cases: a name is typed with no list selection, or a listed pointer has
	 * no dimensions or at least as many comma-separated subscripts as dimensions. Otherwise it
	 * sets errMsg and returns false. For example, bounds 4,0 give one dimension, so an empty
	 * subscript fails while "2" or "2,7" passes.
	 */
	private boolean verifySelection() {

		if (pointerObject == null) {//Nothing selected from the list
			if (pointerCombo.getText().length() > 0) {//user typed a name
				// In this branch, the subscripts are kept but not checked.
				pointerName = pointerCombo.getText().toUpperCase();
				return true;
			} else {
				errMsg=String.format(Messages.PLIPointerDialog_errMsg1);
				return false;
			}
		}
		//Check to see if the subscripts are correct against the pointerObject selected
		pointerName = pointerCombo.getText().toUpperCase();
		// gt_dmax1 through gt_dmax6 hold the dimension bounds. The first zero marks the end, so
		// with bounds 5,3,0 dmax becomes 2. If none is zero, dmax stays 6.
		if ((Integer)Attribute.getValue("gt_dmax1", pointerObject) > 0) {//pointer is subscripted
			int dmax = 6;
			for (int i=1;i<7;i++) {
				int dmaxvalue =(Integer)Attribute.getValue("gt_dmax"+i, pointerObject);
				if (dmaxvalue == 0) {
					dmax =  i-1;//last non-zero dimension
					i=7; // drop out
				}
			}

			//Construct an appropriate error message
			errMsg=String.format(Messages.PLIPointerDialog_errMsg2,pointerObject.getName());
			// Only pointers with more than one dimension get the message that names the dimension
			// count.
			if (dmax > 1)
				errMsg=String.format(Messages.PLIPointerDialog_errMsg3,pointerObject.getName(),dmax);

			if(subscripts.length()==0)
				return false;

			// Only the number of pieces is checked, not their contents; split drops trailing empty
			// pieces, so "1,2," counts as two.
			String[] subs = subscripts.split(",");
			if (subs.length < dmax)
				return false;

		}
		// Cleared so no earlier warning text is left after a successful check.
		errMsg="";
		return true;
	}

	@Override
	protected void cancelPressed() {
		pointerObject=null;
		super.cancelPressed();
	}

	public String getPLIPointer() {
		return pointerName;
	}

	public String getSubscripts() {
		return subscripts;
	}

}
