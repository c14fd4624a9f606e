/*
 * Opens the matching breakpoint wizard for a lister editor's resource. The run method asks that
 * resource's debug session whether it is CICS, combines the answer with the global flag to pick
 * one of four wizards, shows it in an IntertestWizardDialog and returns the dialog's result. Every
 * constructor stores the editor and flag, and two of them also keep an existing marker or an
 * attribute map.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.debug.Debug;
import com.ca.intertest.ui.lister.ListerEditor;

import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.wizard.Wizard;

public class BreakpointManager {

	static final String cacopyright = "Copyright \ufffd 2017 CA";

	private ListerEditor editor;

	private Map<String, Object> attributes = null;
	private boolean global;
	private IMarker marker = null;

	public BreakpointManager(ListerEditor editor, Map<String, Object> attributes, boolean global) {
		this(editor, global);
		this.attributes = attributes;

	}

	public BreakpointManager(ListerEditor editor, IMarker marker, boolean global) {
		this(editor, global);
		this.marker = marker;
	}

	public BreakpointManager(ListerEditor editor, boolean global) {
		this.editor = editor;
		this.global = global;

	}

	public int run() {

		IResource resource = editor.getResource();
		// A stored marker takes precedence over attributes. With the two-argument constructor both
		// are null, so the wizard receives null.
		Object markerOrAttributes = marker == null ? attributes : marker;

		// this manager is used to handle ALL breakpoint types across CICS and Batch.
		// so we have to figure out what we have and The Right Thing to do.
		Wizard wizard = null;

		// The session type picks the wizard family and the global flag picks the kind. For
		// example, a batch session with global true gets BatchGlobalBreakpointWizard.
		boolean isCICS = Debug.getInstance().getSession(resource).isCICS();

		if (isCICS) {
			if (global) {
				wizard = new CICSGlobalBreakpointWizard(editor, markerOrAttributes);
			} else {
				wizard = new CICSLineBreakpointWizard(editor, markerOrAttributes);
			}
		} else {
			if (global) {
				wizard = new BatchGlobalBreakpointWizard(editor, markerOrAttributes);
			} else {
				wizard = new BatchLineBreakpointWizard(editor, markerOrAttributes);
			}
		}

		IntertestWizardDialog dialog = new IntertestWizardDialog(editor.getSite().getShell(), wizard);
		// create builds the dialog's controls before open shows it. The value returned is whatever
		// open reports for how the dialog was closed.
		dialog.create();
		return dialog.open();
	}

}
