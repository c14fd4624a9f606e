package com.ca.intertest.dialogs;

import com.ca.intertest.common.MRUList;
import com.ca.intertest.common.TextUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Combo box that displays the names in an mru list.
 */
public class MRUCombo {
	static final String cacopyright = "Copyright \ufffd 2017 CA";

	private Combo combo;
	private MRUList mru; 

	/**
	 * Class constructor that uses a default style for the Combo
	 * box.
	 * @param parent the parent composite
	 * @param mruname the name of the mru list
	 */
	public MRUCombo(Composite parent, String mruname) {
		this(parent, SWT.NONE, mruname);
	}

	/**
	 * Class constructor that uses a user-specified style for the Combo
	 * box.
	 * @param parent the parent composite
	 * @param style the style to use
	 * @param mruname the name of the mru list
	 */
	public MRUCombo(Composite parent, int style, String mruname) {
		// DROP_DOWN is always added, so the combo stays editable unless the caller passes
		// READ_ONLY.
		combo = new Combo(parent, SWT.DROP_DOWN | style);
		GridData data = new GridData();
		mru = new MRUList(mruname);

		//  Add all of the mru elements to the combo box....
		for(String name : mru.GetNames())
			combo.add(name);

		//  If the combo box is empty, add a blank line to it....
		if (combo.getItemCount() == 0)
			combo.add("");

		TextUtil.setWidth(combo, 1);
		combo.select(-1);
		data.grabExcessHorizontalSpace = false;
		data.horizontalAlignment = SWT.BEGINNING;
		combo.setLayoutData(data);
	}

	/**
	 * Attempts to select a specific string in the Combo box.  If the assigned
	 * string matches one in the combo, that string is selected and the index of
	 * the string is returned otherwise -1 is returned.
	 * @param string the string entry to select
	 * @return -1 if string not found, otherwise the selected index
	 */
	public int setSelection(String string) {
		String [] names = mru.GetNames();
		for(int x=0; x < names.length; x++) {
			if (names[x].equals(string)) {
				// The index into the MRU names is used directly as the combo index, which relies
				// on the combo having been filled in the same order.
				combo.select(x);
				return x;
			}
		}
		return -1;
	}

	/** 
	 * Obtains the name selected in the combo.
	 * @return null if there is no name selected, otherwise the actual name
	 * selected.
	 */
	public String getSelected() {
		int index = combo.getSelectionIndex();
		String name;
		
		// With no selected item, the typed text is used, so a name entered by hand can also be
		// saved.
		if (index < 0)
			name = combo.getText().trim();
		else
			name = combo.getItem(index).trim();
		
		return ( name.length() == 0 ) ? null : name;
	}

	/**
	 * Obtains the selected item and saves it to the mru.
	 * @return if an item is returned true is returned otherwise false is returned
	 */
	public boolean save() {
		String name = getSelected();
		
		if (name == null)
			return false;
		
		// Blank names are never added to the MRU, because getSelected returns null for them.
		mru.add(name);
		return true;
	}

	/**
	 *  Accessor method to get the combo box
	 */
	public Combo getCombo() {return combo;}
	
	/**
	 * Accessor method to get the mru this Combo Box displays
	 */
	public MRUList getMru()   {return mru;}
}
