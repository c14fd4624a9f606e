/*
 * Asks for one program name of up to eight characters, forced to uppercase, and returns it through
 * getProgram. Each edit runs checkText, which shows a prompt and disables OK while the trimmed
 * field is empty. OK stores the trimmed text, and cancel resets the result to empty.
 */
package com.ca.intertest.dialogs;

import com.ca.intertest.common.Messages;
import com.ca.intertest.common.TextUtil;
import com.ca.intertest.common.verifytoUpperCase;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NewCopyDialog extends IntertestDialog {
	static final String cacopyright = "Copyright \ufffd 2017 CA";
	/**
	 * Used as the character limit and passed to TextUtil.setWidth to size the field.
	 */
	private final static int TEXT_LIMIT = 8;
	private final String title = Messages.NewCopyDialog_1;
	private Text progText;
	private final static String EMPTY = "";//$NON-NLS-1$
	private String program = EMPTY;
	private final String label=Messages.NewCopyDialog_3;
	private Text message;
	private static final String ENTER_PROGRAM_NAME=Messages.NewCopyDialog_4;


	public NewCopyDialog(Shell parentShell) {
		super(parentShell);

	}

	public NewCopyDialog(IShellProvider parentShell) {
		super(parentShell);

	}

	@Override
	protected Control createDialogArea(Composite parent) {
		CONTEXT_ID = "newCopy";//$NON-NLS-1$
		// The title is set here because this class does not override configureShell; the shell
		// already exists when the dialog area is built.
		getShell().setText(title);
		//create a default group composite outside the "editor" area
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = (GridLayout) composite.getLayout();
		layout.numColumns = 2;
		//label
		Label variableLabel = new Label(composite,SWT.NONE);
		variableLabel.setText(label);
		//text entry box
		progText = new Text(composite,SWT.BORDER);
		progText.setText(program);
		progText.setTextLimit(TEXT_LIMIT);
		//Force the text entry field to be uppercase regardless.
		progText.addVerifyListener(new verifytoUpperCase());
		progText.addModifyListener(new ModifyListener() {

				public void modifyText(ModifyEvent e) {
					checkText();
				}
			});
		
		TextUtil.setWidth(progText, TEXT_LIMIT, TEXT_LIMIT);	
		message = new Text(composite, 9);
		message.setText(ENTER_PROGRAM_NAME);
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gridData.horizontalSpan = 2;
		message.setLayoutData(gridData);
		// The prompt is measured in the message field's own font so the field is at least as wide
		// as the prompt; the GC is disposed right afterwards.
		GC gc = new GC(message);
		Point point = gc.stringExtent(ENTER_PROGRAM_NAME);
		gridData.minimumWidth = point.x;
		gridData.widthHint = point.x;
		gc.dispose();
		return composite;
	}

	@Override
	protected void okPressed() {
		// set return values
		program = progText.getText().trim();
		super.okPressed();
	}

	@Override
	protected void cancelPressed() {
		// Reset so a cancelled dialog reports an empty program even if the field held text.
		program=EMPTY;
		super.cancelPressed();
	}
	@Override
	public void create() {
		super.create();
		// The first check runs here because the OK button exists only after super.create builds
		// the button bar. The setText call in createDialogArea runs before the modify listener is
		// added, so it does not trigger a check.
		checkText();
	}

	/**
	 * @return the program name entered
	 */
	public String getProgram() {
		return program;
	}

	private void checkText() {
		boolean enabled = true;
		String name = progText
		.getText().trim();
		if (name.length() > 0){
			message.setText(EMPTY);
		}
		else {

			message.setText(ENTER_PROGRAM_NAME);
			enabled = false;}
		getButton(IDialogConstants.OK_ID).setEnabled(enabled);
	}
}
