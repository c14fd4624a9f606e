/*
 * Lets the user pick a file with the trace extension from the workspace tree. Only top-level
 * resources that have a debug session which is not currently debugging are listed. The content
 * provider filters those roots. The viewer filter added in open hides files with any other
 * extension but keeps folders. create enables OK only while the first selected element is a file,
 * and a validator applies the same rule.
 */
package com.ca.intertest.dialogs;

import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.debugSession;

import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class LoadTraceDialog extends ElementTreeSelectionDialog  {
	public static final String MESSAGE="Select the trace file from the Intertest " +//$NON-NLS-1$
	"projects. Projects currently being debugged are not listed.";//$NON-NLS-1$
	public static final String TITLE="Trace Resource Selection";//$NON-NLS-1$
	/**
	 * Shared Debug instance used to find the session that owns each top-level resource.
	 */
	public static Debug debug = Debug.getInstance();

	public LoadTraceDialog(Shell parentShell) {
		super(parentShell, new WorkbenchLabelProvider(),new BaseWorkbenchContentProvider(){
			public Object[] getElements(Object element) {
				Object[] elements = super.getElements(element);
				ArrayList<Object> result = new ArrayList<Object>();
				// Each element is cast to IResource; a resource with no session is dropped, as is
				// one whose session is debugging.
				for (Object resourceElement : elements){
					debugSession session = debug
					.getSession((IResource) resourceElement);
					if (session != null && !session.isDebugging())
						result.add(resourceElement);
				}
				return result.toArray();
			}
		});
	}

	@Override
	public int open() {
		setTitle(TITLE);
		setMessage(MESSAGE);
		// Set before super.open, which creates the dialog and its tree from these settings.
		addFilter(new ViewerFilter(){

			@Override
			public boolean select(Viewer viewer, Object parentElement,
					Object element) {
				// Non-file elements such as folders pass so the user can expand down to trace
				// files. The extension test ignores case, and a file with no extension is hidden.
				if (element instanceof IFile){
					IFile fileResource = (IFile) element;
					if (!"trace".equalsIgnoreCase(fileResource.getFileExtension()))//$NON-NLS-1$
						return false;
				}
				return true;
			}

		});
		setInput(ResourcesPlugin.getWorkspace().getRoot());

		return super.open();
	}

	@Override
	public void create() {
		super.create();
		// The OK button exists only after super.create, so it is captured here for the listener.
		final Button okButton = getOkButton();
		getTreeViewer().addSelectionChangedListener(new ISelectionChangedListener(){

			public void selectionChanged(SelectionChangedEvent event) {
				ISelection selection = event.getSelection();
				if (selection == null || !(selection instanceof IStructuredSelection))
					return;

				IStructuredSelection structSelection = (IStructuredSelection) selection;

				// Only the first element of a multiple selection decides the button state.
				if (structSelection.getFirstElement() instanceof IFile)
					okButton.setEnabled(true);
				else
					okButton.setEnabled(false);
			}
		});

		setValidator(new ISelectionStatusValidator(){

			public IStatus validate(Object[] selection) {
				// An empty selection or a non-file first element returns CANCEL_STATUS rather than
				// OK_STATUS.
				if (selection.length<=0)
					return Status.CANCEL_STATUS;

				if (selection[0] instanceof IFile)
					return Status.OK_STATUS;

				return Status.CANCEL_STATUS;
			}
		});

		// Nothing is selected yet, so OK starts disabled, and double-click does not accept a
		// selection.
		okButton.setEnabled(false);
		setDoubleClickSelects(false);
	}
}
