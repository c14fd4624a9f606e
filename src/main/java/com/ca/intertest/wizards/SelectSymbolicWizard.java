/*
 * Lets the user pick one candidate from synchmsg.getProtsyms() in a single-selection table. The
 * inner page keeps the selected row in its own field, and getProtsym on the wizard returns that
 * field. performFinish changes nothing, so the caller reads getProtsym after the dialog closes.
 * Finish is enabled only while a row is selected. The first candidate marked exact is selected at
 * the start.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.common.Messages;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.tools.SynchronizeMessage;
import com.ca.intertest.tools.SynchronizeMessage.SynchProtsym;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * The host asks which listing library holds the listing of a program that broke: the user picks
 * one of the candidate data sets of the synchronize request.
 */
public class SelectSymbolicWizard extends Wizard
{
	static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";

	private final debugSession session;
	private final SynchronizeMessage synchmsg;
	private SelectSymbolicPage page;

	public SelectSymbolicWizard(debugSession session, SynchronizeMessage synchmsg)
	{
		this.session = session;
		this.synchmsg = synchmsg;
		setWindowTitle(Messages.SelectSymbolicWizard_1);
	}

	@Override
	public void addPages()
	{
		page = new SelectSymbolicPage();
		addPage(page);
	}

	@Override
	public boolean performFinish()
	{
		// The choice is already held by the page. getProtsym returns it whether the dialog ended
		// with Finish or Cancel, so the caller must check the dialog's return code.
		return true;
	}

	/**
	 * The chosen data set, or null when none is selected.
	 */
	public SynchronizeMessage.SynchProtsym getProtsym()
	{
		// This works only after addPages has created the page; before that, page is null.
		return page.selected;
	}

	/**
	 * The candidates with their DD name, data set, date and time; a candidate whose date and time
	 * match the program is selected at first.
	 */
	private class SelectSymbolicPage extends WizardPage
	{
		/**
		 * This field is written only by the table's selection listener. The outer wizard reads it
		 * directly because it is a field of its own inner class.
		 */
		private SynchProtsym selected;

		SelectSymbolicPage()
		{
			super("SelectSymbolicPage"); //$NON-NLS-1$
			setTitle(Messages.SelectSymbolicWizard_1);
			setDescription(String.format(Messages.SynchSymbolic2_2, synchmsg.getProgram(), session.getName()));
		}

		public void createControl(Composite parent)
		{
			initializeDialogUnits(parent);
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new GridLayout(1, false));

			final TableViewer viewer = new TableViewer(composite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION
					| SWT.H_SCROLL | SWT.V_SCROLL);
			Table table = viewer.getTable();
			String[] labels = { Messages.SelectSymbolicWizard_2, Messages.SelectSymbolicWizard_3,
					Messages.SelectSymbolicWizard_4, Messages.ImportListingPage_4 };
			// The widths are in characters, one for each of the four columns: DD name, data set,
			// date and time.
			int[] widths = { 10, 44, 10, 10 };
			for (int i = 0; i < labels.length; i++)
			{
				TableColumn column = new TableColumn(table, SWT.LEFT);
				column.setText(labels[i]);
				column.setWidth(convertWidthInCharsToPixels(widths[i]));
				column.setResizable(true);
			}
			table.setHeaderVisible(true);
			table.setLinesVisible(true);
			GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
			data.heightHint = convertHeightInCharsToPixels(8);
			table.setLayoutData(data);

			viewer.setContentProvider(ArrayContentProvider.getInstance());
			viewer.setLabelProvider(new ProtsymLabelProvider());
			viewer.setInput(synchmsg.getProtsyms());
			// The listener is added before the initial selection below, so selecting an exact
			// candidate also sets selected. If the order were reversed, selected would stay null
			// and the page would start incomplete.
			viewer.addSelectionChangedListener(event -> {
				selected = (SynchProtsym) viewer.getStructuredSelection().getFirstElement();
				setPageComplete(selected != null);
			});
			for (SynchProtsym prot : synchmsg.getProtsyms())
				if (prot.isExact())
				{
					// The true argument scrolls the table so the selected row is visible.
					viewer.setSelection(new StructuredSelection(prot), true);
					// The loop stops at the first exact match, so a later exact candidate is never
					// preselected.
					break;
				}
			// Without an exact candidate, selected is null and Finish stays disabled until the
			// user picks a row.
			setPageComplete(selected != null);
			setControl(composite);
		}
	}

	private static class ProtsymLabelProvider extends LabelProvider implements ITableLabelProvider
	{
		public String getColumnText(Object element, int columnIndex)
		{
			SynchProtsym prot = (SynchProtsym) element;
			switch (columnIndex)
			{
				case 0:
					return prot.getDDName();
				case 1:
					return prot.getDSN();
				case 2:
					// Date and time are shown as plain decimal integers, so leading zeros are
					// lost; for example, a time of 930 shows as "930".
					return Integer.toString(prot.getDate());
				// Column 3, and any other index, shows the time.
				default:
					return Integer.toString(prot.getTime());
			}
		}

		public Image getColumnImage(Object element, int columnIndex)
		{
			return null;
		}
	}
}
