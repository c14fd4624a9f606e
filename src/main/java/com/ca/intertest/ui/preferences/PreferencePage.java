/*
 * Builds a preference page of integer and boolean field editors bound to the instance-scope
 * preference node "com.ca.intertest". createFieldEditors creates each editor, sizes its text box
 * from the width of a sample character, and right-aligns its label through rightAlignLabel.
 * performOk first passes the two timeout values to ServerList, then lets the base class store
 * every editor. If storing succeeds, it acts on the two one-shot checkboxes: one clears the
 * "PROTSYM" MRU list, the other zeroes every stored "class_length" in the plugin's dialog
 * settings. Each checkbox is then reset to false.
 */
package com.ca.intertest.ui.preferences;

import com.ca.intertest.IntertestPlugin;
import com.ca.intertest.common.MRUList;
import com.ca.intertest.common.Messages;
import com.ca.intertest.common.verifyDigit;
import com.ca.intertest.server.ServerList;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class PreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	static final String cacopyright = "Copyright \ufffd 2017 Example Corp";

	/**
	 * Kept as fields, unlike most editors here, because performOk reads them after the page is
	 * built.
	 */
	private BooleanFieldEditor clearit;
	private BooleanFieldEditor resetSize;
	private IntegerFieldEditor connecttime;
	private BooleanFieldEditor exitWithoutConfirmation;
	private IntegerFieldEditor wstimeout;


	public PreferencePage() {
		super(GRID);
		// Values are saved in the workspace instance scope under this node rather than in a store
		// supplied by the plugin.
		setPreferenceStore(new ScopedPreferenceStore(new InstanceScope(), "com.ca.intertest"));  //$NON-NLS-1$
		setDescription(Messages.PreferencePage_description);		
	}

	@Override
	public void createFieldEditors() {
		Composite parent = getFieldEditorParent();
		
		connecttime = new IntegerFieldEditor("DEFAULT_SERVER_CONNECT_TIMEOUT", Messages.PreferencePage_timeout, parent, 5); //$NON-NLS-1$
		// The range allows -1 and up to five digits, which matches the five-character text limit
		// set next.
		connecttime.setValidRange(-1, 99999);
		connecttime.setTextLimit(5);
		Text text = connecttime.getTextControl(parent);
		text.addVerifyListener(new verifyDigit(false));
		text.setToolTipText(Messages.PreferencePage_1);
		GridData data = (GridData) text.getLayoutData();
		// The GC measures text in the control's own font and must be disposed, so it is released
		// in finally even if measuring throws.
		GC gc = new GC(text);
		try {
			Point extent = gc.textExtent("8"); //$NON-NLS-1$
			// Five digit widths fit the five-character limit; for example, if "8" is 7 pixels wide
			// the box gets a 35-pixel width hint.
			data.widthHint = 5 * extent.x;
		} finally {
			gc.dispose();
		}
		// Stops the text box from stretching across the page and keeps it at the left of its cell.
		data.grabExcessHorizontalSpace = false;
		data.horizontalAlignment = SWT.BEGINNING;
		rightAlignLabel(parent, connecttime, null);
		addField(connecttime);

		wstimeout = new IntegerFieldEditor("DEFAULT_SERVER_RESPONSE_TIMEOUT", Messages.PreferencePage_websocket_timeout, parent, 5); //$NON-NLS-1$
		wstimeout.setValidRange(-1, 99999);
		wstimeout.setTextLimit(5);
		text = wstimeout.getTextControl(parent);
		text.setToolTipText(Messages.PreferencePage_ws_timeout_tooltip);
		data = (GridData) text.getLayoutData();
		gc = new GC(text);
		try {
			Point extent = gc.textExtent("8"); //$NON-NLS-1$
			data.widthHint = 5 * extent.x;
		} finally {
			gc.dispose();
		}
		data.grabExcessHorizontalSpace = false;
		data.horizontalAlignment = SWT.BEGINNING;
		rightAlignLabel(parent, wstimeout, null);
		addField(wstimeout);

		IntegerFieldEditor mru = new IntegerFieldEditor("PROTSYM.MAX_MRU", Messages.PreferencePage_max_list, parent, 5); //$NON-NLS-1$
		// The range 0 to 99 fits the two-character limit.
		mru.setValidRange(0, 99);
		mru.setTextLimit(2);
		text = mru.getTextControl(parent);
		data = (GridData) text.getLayoutData();
		gc = new GC(text);
		try {
			// "W" is measured here instead of "8", so the box gets more room per allowed character
			// than the digit-sized timeout fields.
			Point extent = gc.textExtent("W"); //$NON-NLS-1$
			data.widthHint = 2 * extent.x;
		} finally {
			gc.dispose();
		}
		data.grabExcessHorizontalSpace = false;
		data.horizontalAlignment = SWT.BEGINNING;
		mru.getTextControl(parent).addVerifyListener(new verifyDigit(false));
		rightAlignLabel(parent, mru, Messages.PreferencePage_max_list_tooltip); 
		addField(mru);

		clearit = new BooleanFieldEditor("MRU_CLEAR", Messages.PreferencePage_clear_mru, BooleanFieldEditor.SEPARATE_LABEL, parent); //$NON-NLS-1$
		rightAlignLabel(parent, clearit, null);
		clearit.loadDefault();
		addField(clearit);

		
		IntegerFieldEditor coresize = new IntegerFieldEditor("CORE_MEMLENGTH", Messages.PreferencePage_core_size, parent);  //$NON-NLS-1$
		// The lower bound of 24 and upper bound of 8192 fit within the four-character limit.
		coresize.setValidRange(24, 8192);
		coresize.setTextLimit(4);
		text = coresize.getTextControl(parent);
		text.setToolTipText(Messages.PreferencePage_core_size_tooltip);
		text.addVerifyListener(new verifyDigit(false));
		data = (GridData) text.getLayoutData();
		gc = new GC(text);
		try {
			Point extent = gc.textExtent("W"); //$NON-NLS-1$
			data.widthHint = 4 * extent.x;
		} finally {
			gc.dispose();
		}
		data.grabExcessHorizontalSpace = false;
		data.horizontalAlignment = SWT.BEGINNING;
		rightAlignLabel(parent, coresize, null);
		addField(coresize);

		BooleanFieldEditor logging = new BooleanFieldEditor("logging", Messages.PreferencePage_logging, BooleanFieldEditor.SEPARATE_LABEL, parent); //$NON-NLS-1$
		rightAlignLabel(parent, logging, null);
		addField(logging);

		BooleanFieldEditor addrsize = new BooleanFieldEditor("addrsize", Messages.PreferencePage_addr_size, BooleanFieldEditor.SEPARATE_LABEL, parent); //$NON-NLS-1$
		rightAlignLabel(parent, addrsize, null);
		addField(addrsize);

		resetSize = new BooleanFieldEditor("SIZE_CLEAR", Messages.PreferencePage_0, BooleanFieldEditor.SEPARATE_LABEL, parent);  //$NON-NLS-1$
		rightAlignLabel(parent, resetSize, null);
		resetSize.loadDefault();
		addField(resetSize);
		
		IntegerFieldEditor expressionLength = new IntegerFieldEditor("DATAVIEW_ASM_VAR_DEFAULT_LENGTH", Messages.PreferencePage_expression_length, parent, 2);  //$NON-NLS-1$
		// With a two-character limit, any accepted value lies between 24 and 99.
		expressionLength.setValidRange(24, 99);
		expressionLength.setTextLimit(2);
		text = expressionLength.getTextControl(parent);
		text.setToolTipText(Messages.PreferencePage_expression_length_tooltip);
		data = (GridData) text.getLayoutData();
		gc = new GC(text);
		try {
			Point extent = gc.textExtent("8"); //$NON-NLS-1$
			data.widthHint = 2 * extent.x;
		} finally {
			gc.dispose();
		}
		data.grabExcessHorizontalSpace = false;
		data.horizontalAlignment = SWT.BEGINNING;
		rightAlignLabel(parent, expressionLength, null);
		addField(expressionLength);
		
		exitWithoutConfirmation = new BooleanFieldEditor("EXIT_WITHOUT_CONFIRMATION", Messages.PreferencePage_confirmExit, BooleanFieldEditor.SEPARATE_LABEL, parent); //$NON-NLS-1$
		rightAlignLabel(parent, exitWithoutConfirmation, null);
		addField(exitWithoutConfirmation);
	}

	/**
	 * Right-aligns an editor's label so it sits against its control, and optionally attaches a
	 * tooltip to the label.
	 */
	private void rightAlignLabel(Composite parent, FieldEditor editor, String tooltip) {
		Label label = editor.getLabelControl(parent);
		label.setAlignment(SWT.RIGHT);
		GridData data = (GridData) label.getLayoutData();
		// The label may have no layout data yet; a fresh GridData is attached so that the
		// alignment settings below have an object to hold them.
		if (data == null) {
			data = new GridData();
			label.setLayoutData(data);
		}
		data.grabExcessHorizontalSpace = false;
		// SWT.END pushes the label to the right edge of its grid cell, next to the editor's
		// control.
		data.horizontalAlignment = SWT.END;
		if (tooltip != null)
			label.setToolTipText(tooltip);
	}

	@Override
	public void init(IWorkbench workbench) {
	// Nothing to initialize
	}

	@Override
	public boolean performOk() {
		// The timeouts are handed to ServerList before the store is saved, and this happens
		// whatever the save result is.
		ServerList.getInstance().setConnecttime(connecttime.getIntValue());
		ServerList.getInstance().setResponsetime( wstimeout.getIntValue());
		
		// The base class stores every registered editor's value, so the clear actions below run
		// only after the checkbox values have been saved.
		boolean result = super.performOk();
		if (result) {
			if (clearit.getBooleanValue()) {
	    		MRUList names = new MRUList("PROTSYM"); //$NON-NLS-1$
	    		names.clear();
	    		// Stores and shows false so the checkbox does not stay set and clear the list again
	    		// the next time OK is pressed.
	    		getPreferenceStore().setValue("MRU_CLEAR", false);  //$NON-NLS-1$    		
	    		clearit.load();
			}
			if (resetSize.getBooleanValue()) {
				// Writes false and reloads the editor, so the checkbox shows unchecked and the
				// sizes are not reset again on the next OK.
				getPreferenceStore().setValue("SIZE_CLEAR", false);  //$NON-NLS-1$    		
				resetSize.load();
	    		IDialogSettings workbenchSettings = IntertestPlugin.getDefault().getDialogSettings();
	    		// When the plugin has no dialog settings, the reset is skipped.
	    		if (workbenchSettings != null) {
	    			resetSizes(workbenchSettings);
	    		}			
			}
			
		}
		return result;
	}

	// Resets the stored "class_length" in these settings and all nested sections
	private void resetSizes(IDialogSettings settings) {
        if (settings.get("class_length") != null) { //$NON-NLS-1$
			   settings.put("class_length", 0L); //$NON-NLS-1$
        }
		for (IDialogSettings child : settings.getSections()) {
			resetSizes(child);
		}
	}

	@Override
	protected void performDefaults() {
		// Only delegates, so defaults are restored for every editor registered with addField.
		super.performDefaults();
	}

}
