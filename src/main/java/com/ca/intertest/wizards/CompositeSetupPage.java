/*
 * Builds one wizard page whose widgets depend on the type. STANDARD gets a multi-line text for
 * typed names; any other type gets a checkbox table filled from the csects list. getCSects reads
 * whichever widget was created. isPageComplete calls getCSects, so the listeners that call
 * updateButtons re-check the choice after every edit or check. createControl must run before
 * getCSects or isPageComplete, because names and viewer stay null until then.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.common.Messages;
import com.ca.intertest.common.verifytoUpperCase;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.tools.CSect;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * Choose the control sections of a CICS composite load module to debug. STANDARD: the user enters
 * their names. PRELOADED: the user checks them in the list the server sent; the sections without
 * a comment are checked at first.
 */
public class CompositeSetupPage extends WizardPage
{
	static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";

	public enum CompositeType
	{
		STANDARD, PRELOADED
	}

	/** Names are split like on the add item page: semicolons, commas or whitespace. */
	private static final String SEPARATORS = "\\s*(;|,|\\s)\\s*"; //$NON-NLS-1$

	private final debugFile file;
	private final CompositeType type;
	private final List<CSect> csects;
	/**
	 * Only one of these two widgets is ever created. names exists for STANDARD and viewer for
	 * every other type; the other stays null.
	 */
	private Text names;
	private CheckboxTableViewer viewer;

	public CompositeSetupPage(String pageName, debugFile file, CompositeType type, List<CSect> csects)
	{
		super(pageName);
		this.file = file;
		this.type = type;
		this.csects = csects;
		setTitle(Messages.CompositeSetupPage_0);
		// STANDARD uses message _2 and every other type uses _1, each formatted with the file's
		// title.
		setDescription(String.format(type == CompositeType.STANDARD ? Messages.CompositeSetupPage_2
				: Messages.CompositeSetupPage_1, file.getTitle()));
	}

	public void createControl(Composite parent)
	{
		initializeDialogUnits(parent);
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		// This one layout object goes to whichever widget is created, sizing it to about 60
		// characters wide and 8 rows high.
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = convertWidthInCharsToPixels(60);
		data.heightHint = convertHeightInCharsToPixels(8);

		if (type == CompositeType.STANDARD)
		{
			new Label(composite, SWT.NONE).setText(Messages.NewItemPage_9);
			names = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
			names.setToolTipText(Messages.NewItemPage_10);
			names.addVerifyListener(new verifytoUpperCase());
			// Each text change reruns isPageComplete through updateButtons, which splits the whole
			// text again.
			names.addModifyListener(e -> getContainer().updateButtons());
			names.setLayoutData(data);
			names.setFocus();
		}
		else
		{
			viewer = CheckboxTableViewer.newCheckList(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
			Table table = viewer.getTable();
			String[] labels = { Messages.CompositeSetupPage_3, Messages.CompositeSetupPage_4 };
			// The widths are in characters and are turned into pixels with the dialog font's
			// metrics.
			int[] widths = { 16, 40 };
			for (int i = 0; i < labels.length; i++)
			{
				TableColumn column = new TableColumn(table, SWT.LEFT);
				column.setText(labels[i]);
				column.setWidth(convertWidthInCharsToPixels(widths[i]));
			}
			table.setHeaderVisible(true);
			table.setLinesVisible(true);
			table.setLayoutData(data);
			viewer.setContentProvider(ArrayContentProvider.getInstance());
			viewer.setLabelProvider(new CSectLabelProvider());
			viewer.setInput(csects);
			// A row starts checked only when getComment returns an empty string, so getComment
			// must not return null here.
			for (CSect csect : csects)
				viewer.setChecked(csect, csect.getComment().length() == 0);
			viewer.addCheckStateListener(e -> getContainer().updateButtons());
		}
		setControl(composite);
	}

	/**
	 * The chosen control sections: the entered names, or the checked rows.
	 */
	public List<CSect> getCSects()
	{
		List<CSect> chosen = new ArrayList<CSect>();
		if (type == CompositeType.STANDARD)
		{
			// Trimming first keeps a leading separator from yielding an empty first name. For
			// example, " A, B;;C  D " splits into A, B, an empty string, C and D, and the length
			// test drops the empty one. Duplicate names are kept.
			for (String name : names.getText().trim().split(SEPARATORS))
				if (name.length() > 0)
					chosen.add(new CSect(name, "")); //$NON-NLS-1$
		}
		else
			for (Object element : viewer.getCheckedElements())
				chosen.add((CSect) element);
		return chosen;
	}

	@Override
	public boolean isPageComplete()
	{
		// A missing choice shows a type-specific error. A non-empty choice clears any error left
		// from an earlier check.
		if (getCSects().isEmpty())
		{
			setErrorMessage(type == CompositeType.STANDARD ? Messages.NewItemPage_1 : Messages.CompositeSetupPage_5);
			return false;
		}
		setErrorMessage(null);
		return true;
	}

	private static class CSectLabelProvider extends LabelProvider implements ITableLabelProvider
	{
		public String getColumnText(Object element, int columnIndex)
		{
			CSect csect = (CSect) element;
			// Column 0 shows the monitor name; any other index shows the comment.
			return columnIndex == 0 ? csect.getMonitorName() : csect.getComment();
		}

		public Image getColumnImage(Object element, int columnIndex)
		{
			return null;
		}
	}
}
