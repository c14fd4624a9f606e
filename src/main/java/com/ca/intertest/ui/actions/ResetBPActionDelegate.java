/*
 * Builds the ResetBPAction for the vertical-ruler context menu. The inherited ruler delegate
 * creates and updates it, and each override here only passes its call on to the superclass.
 */
package com.ca.intertest.ui.actions;

import com.ca.intertest.ui.lister.ListerEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.AbstractRulerActionDelegate;
import org.eclipse.ui.texteditor.ITextEditor;

public class ResetBPActionDelegate extends AbstractRulerActionDelegate {

	static final String cacopyright = "Copyright \ufffd 2017 Example Corp"; //$NON-NLS-1$
	/**
	 * Resetby Breakpoint action delegate. Contributed to the ruler context menu.
	 */
	
	public ResetBPActionDelegate() {
	}

	protected IAction createAction(ITextEditor editor,
			IVerticalRulerInfo rulerInfo) {
		// Only a ListerEditor gets an action; any other editor gets null, since ResetBPAction
		// needs the lister's outline and resource.
		if (editor instanceof ListerEditor) {
			return new ResetBPAction(editor, rulerInfo);
		} else {
			return null;
		}
	}

	public void run(IAction callerAction) {
		super.run(callerAction);
	}

	public void selectionChanged(IAction callerAction, ISelection selection) {
		super.selectionChanged(callerAction, selection);
	}

	public void init(IAction callerAction) {
		super.init(callerAction);
	}

	public void setActiveEditor(IAction callerAction,
			IEditorPart targetEditor) {
		super.setActiveEditor(callerAction, targetEditor);
	}
}
