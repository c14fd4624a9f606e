package com.ca.intertest.dialogs;

import com.ca.intertest.common.Messages;
import com.ca.intertest.tools.HexUtil;

import java.io.IOException;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/** 
 * PasswordDialog displays a dialog for asking a password,
 * masking the input.
 * <p> Optionally the password can be saved, encrypted with its key, in the
 *      configuration preferences of the plug-in.
 *      The parameter pwStoreLit defines the preference key of the password;
 *      if omitted the password can not be saved.
 *      The parameter pwSaveLit defines the preference key of the 
 *      boolean 'saved' flag which is shown as a checkbox "save password".
 */
public class PasswordDialog extends IntertestDialog {

    static final String cacopyright = "Copyright \ufffd 2017 Example Corp";

	private final static String EMPTY = ""; //$NON-NLS-1$

	/** the dialog's title */
    private String title = "Password Dialog"; //$NON-NLS-1$

	private Text pwText;

	private String password;

	/** the text object's label */
	private String label = Messages.PasswordDialog_2;

    /** optional check box to save the password in the preferences */
	private Button savePasswordCheckbox;
	
	/** if not blank, it is the key to the stored password and enables the checkbox */
	private String storeLit                         = EMPTY;

	/** if not blank, it is the key to the "save password" indicator */
	private String saveLit                          = EMPTY;

	/**
	 * Used as the text limit of the password field. init replaces it only with a positive length,
	 * so zero or a negative length keeps 8.
	 */
	private int passwordLth                         = 8;
	
	/** the configuration preferences of the plug-in */
	ScopedPreferenceStore store;
    {
		// Each dialog opens its own store on the plug-in's configuration scope. init reads the
		// saved password and the saved flag from it before any widget exists.
		store = new ScopedPreferenceStore(new ConfigurationScope(),
				"com.ca.intertest");
	}

	/**
	 * Constructs a password dialog object. Clients who create instances of
	 * this dialog should use the constructor.
	 * 
	 * @param parentShell
	 */
	public PasswordDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Constructs a password dialog object. Clients who create instances of
	 * this dialog should use the constructor.
	 * 
	 * @param parentShell
	 */
	public PasswordDialog(IShellProvider parentShell) {
		super(parentShell);
	}

    /* (non-Javadoc)
     * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
     */
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(title);
    }

    /** Initialize the dialog values and the context for help */
    public void init(int    pwLth          , 
		             String pwStoreLit     , 
		             String pwSaveLit      , 
		             String newpassword     ) {
        // Sets the help context; init must run before the dialog is opened, since createDialogArea
        // uses the values set here.
        CONTEXT_ID = "serverWizardPageOld";//$NON-NLS-1$
        // A null password becomes empty, so pwText.setText never receives null.
        password = newpassword != null ?
        		      newpassword : EMPTY;
        if (pwLth > 0) {
			passwordLth = pwLth;
		}
        // pwStoreLit and pwSaveLit must not be null; an empty string means "not given".
        if (!(pwStoreLit.equals(EMPTY))) {
        	storeLit = pwStoreLit;
        } 
        if (!(pwSaveLit.equals(EMPTY))) {
        	saveLit = pwSaveLit;
        	// When a save key is given, the stored password replaces newpassword. storeLit is
        	// passed as the key to both decryptPassword here and encryptPassword in okPressed, so
        	// both must see the same value.
        	password = HexUtil.decryptPassword(storeLit, store.getString(storeLit));
        }
    }

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {

		Composite composite = (Composite) super.createDialogArea(parent);

		GridLayout layout = (GridLayout) composite.getLayout();
		layout.horizontalSpacing = 4;
		layout.verticalSpacing = 4;
		layout.numColumns = 2;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, true));

		/* setting the text field label */
		Label variableLabel = new Label(composite, SWT.NONE);
		variableLabel.setText(label);
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		gridData.widthHint = 120;
		gridData.horizontalSpan = 1;
		variableLabel.setLayoutData(gridData);

		/* setting the text field input */
		pwText = new Text(composite, SWT.BORDER | SWT.PASSWORD );
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gridData.horizontalSpan = 1;
		gridData.widthHint = 120;
		pwText.setText(password);
		pwText.setTextLimit(passwordLth);
		pwText.setLayoutData(gridData);

		/* setting the optional save password checkbox */
        if (! storeLit.equals(EMPTY)) {

			savePasswordCheckbox = new Button(composite,SWT.CHECK);
			savePasswordCheckbox.setText(Messages.PasswordDialog_12);
			// The checkbox starts from the saved flag, which reads as false if it was never
			// stored.
			savePasswordCheckbox.setSelection(store.getBoolean(saveLit));

			gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
			gridData.horizontalSpan = 1;
			gridData.widthHint = 100;
			savePasswordCheckbox.setLayoutData(gridData);
		}

		return composite;
	}

	protected void okPressed() {

		// The text is read before super.okPressed closes the dialog and disposes pwText.
		password = pwText.getText();

		/* save the value in the configuration preferences */
		if (! saveLit.equals(EMPTY) && savePasswordCheckbox != null) {

            ScopedPreferenceStore store 
            = new ScopedPreferenceStore(new ConfigurationScope(),
            		                    "com.ca.intertest");
            if (   savePasswordCheckbox.getSelection()) {
                store.setValue(saveLit, true);
                store.setValue(storeLit, HexUtil.encryptPassword(storeLit, password));
            } else {
                store.setValue(saveLit, false);
                // Clearing the checkbox also blanks the stored password, so the next init decrypts
                // an empty value.
                store.setValue(storeLit, EMPTY);
            }
            try {
                // An IOException here does not stop the dialog from closing.
                store.save();
            } catch (IOException e) {
            }
		}

		super.okPressed();
	}

	protected void cancelPressed() {
        // After cancel, getPassword returns an empty string rather than the typed or stored
        // password.
        password = "" ; //$NON-NLS-1$
		super.cancelPressed();
	}


	public String getPassword() {
		// Never returns null, even if init was not called.
		return password == null ? EMPTY : password;
	}

}
