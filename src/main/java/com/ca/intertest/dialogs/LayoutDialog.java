/*
 * Base dialog that builds two linked read-only drop-downs: one lists the programs known to the
 * debug session, and the other lists the structures of the chosen program. The session,
 * levelOption and the initial program and structure must be set before buildUseControls runs. That
 * method fills the program combo and then loads the structure combo for the initial program. Each
 * program selection reloads the structure list and resizes the dialog to fit the new contents.
 */
package com.ca.intertest.dialogs;

import com.ca.intertest.common.Messages;
import com.ca.intertest.common.Structures;
import com.ca.intertest.common.TreeObject;
import com.ca.intertest.debug.debugSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class LayoutDialog extends IntertestDialog {
	static final String cacopyright = "Copyright \ufffd 2017 CA";
	/**
	 * Starts as a single space, like the blank first entry the combos use for no choice; it is the
	 * only entry shown in the disabled structure combo when no program is chosen.
	 */
	private String initStructure = " ";
	private String initProgram = "";
	protected String useProgram = "";
	protected String useStructure = "";
	protected Combo useProgramCombo;
	protected Combo useStructureCombo;
	protected ArrayList<String> structs;
	protected ArrayList<String> progs;
	protected HashMap<String, TreeObject> treeobjs;
	@SuppressWarnings("unused")
	protected ArrayList<TreeObject>structobjs;
	protected int levelOption = 1;
	protected String version = "";
	@SuppressWarnings("unused")
	protected String serverType = "";
	protected static final String CICS_LITERAL="cics";
	protected static final String BATCH_LITERAL="batch";
	protected debugSession session;


	public LayoutDialog(Shell parentShell) {
		super(parentShell);

	}

	public LayoutDialog(IShellProvider parentShell) {
		super(parentShell);

	}

	public void buildUseControls(Composite parent) {
		Label useLabel = new Label(parent, SWT.NONE);
		useLabel.setText(Messages.LayoutDialog_8);
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		useLabel.setLayoutData(gridData);
		useProgramCombo = new Combo(parent,SWT.DROP_DOWN | SWT.READ_ONLY | SWT.V_SCROLL);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gridData.horizontalSpan = 1;
		useProgramCombo.setTextLimit(8);
		gridData.grabExcessHorizontalSpace = false;
		// session must already be set, since the program list comes from it.
		progs = Structures.getAvailablePrograms(session);
		Object [] programs = progs.toArray();
		String[] programValues = new String[programs.length];
		for (int j=0;j<programs.length;j++){
			programValues[j]=(String)programs[j];
		}
		
		// The programs are listed alphabetically after the blank entry, so index 0 always means no
		// program.
		Arrays.sort(programValues);
		
		useProgramCombo.add(" ");
		for (int i=0; i<programValues.length; i++) {
			useProgramCombo.add(programValues[i]);
		}
		// Shows the initial program set through setInitProgram; the default empty text leaves no
		// program chosen.
		useProgramCombo.setText(initProgram);
		useProgramCombo.setLayoutData(gridData);

		useProgramCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Both plain and default selection reload the structure list for the program now
				// shown.
				loadStructures(useProgramCombo.getText().trim());
			}
			public void widgetDefaultSelected(SelectionEvent e) {
				loadStructures(useProgramCombo.getText().trim());
			}
		});
		useLabel = new Label(parent, SWT.NONE);
		useLabel.setText(Messages.LayoutDialog_10);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		useLabel.setLayoutData(gridData);
		useStructureCombo = new Combo(parent,SWT.DROP_DOWN | SWT.READ_ONLY | SWT.V_SCROLL);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gridData.horizontalSpan = 1;
		useStructureCombo.setTextLimit(60);
		gridData.grabExcessHorizontalSpace = false;
		// Fills the structure combo for initProgram; when that is empty, loadStructures falls back
		// to the combo's current selection.
		loadStructures(initProgram);
	}

	/**
	 * The parameter hides the field of the same name. A non-empty argument is used as the program;
	 * otherwise the selected combo item is used. With a program, the structure combo is cleared
	 * and refilled with a blank entry plus the sorted structures found at levelOption. Without
	 * one, it shows initStructure and is disabled. In both cases the parent is resized afterwards.
	 */
	private void loadStructures(String initProgram) {
		String selProg = "";
		if (initProgram.length()==0){
			int sel = useProgramCombo.getSelectionIndex();
			if (sel < 0) {
				selProg="";
			} else {
				// The blank entry is trimmed to an empty name, which means no program.
				selProg = useProgramCombo.getItem(sel).trim();
			}
		} else {
			selProg=initProgram.trim();
		}
		if (selProg.length() != 0) {
			useStructureCombo.setEnabled(true);
			// treeobjs is replaced on every program change, so it always belongs to the last
			// program loaded.
			treeobjs = Structures.getProgObjs(session, selProg);
			Object [] structures = Structures.getAvailableStructures(selProg,treeobjs,progs,levelOption).toArray();
			String[] structureValues = new String[structures.length];
			for(int j=0;j<structures.length;j++){
				structureValues[j]=(String)structures[j];}


			Arrays.sort(structureValues);
			useStructureCombo.removeAll();
			useStructureCombo.add(" ");
			for (int i=0; i<structureValues.length; i++) {
				useStructureCombo.add(structureValues[i]);
			}
		} else {
			String[] structureValues = new String[1];
			structureValues[0] = initStructure;
			Arrays.sort(structureValues);
			for (int i=0; i<structureValues.length; i++) {
				useStructureCombo.add(structureValues[i]);
			}
			useStructureCombo.setText(structureValues[0]);
			useStructureCombo.setEnabled(false);
		}
		Composite parent = useStructureCombo.getParent();
		parent.setSize(parent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		// getDialogArea is null until the dialog area has been created, so the shell is resized
		// only after that point.
		Control owner = this.getDialogArea();
		if (owner != null) {
			Shell shell = this.getShell();
			shell.setSize(shell.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		}
	}


	protected void setInitStructure(String initStructure) {
		this.initStructure = initStructure;
	}

	protected void setInitProgram(String initProgram) {
		this.initProgram = initProgram;
	}

}
