/*
 * Wizard page that takes one or more item names typed into a multi-line text box and adds each one
 * as a member of the current debug session. createControl builds the widgets from the wizard's
 * session. Each text change makes the container call isPageComplete, which runs validate to split
 * the text into itemNames and set finish. doFinish then walks itemNames, so a validation must have
 * run after the last edit. For CICS sessions outside composite setup, the radio buttons pick the
 * type word, the length limit and the name prefix; composite setup has no radio group, no monitor
 * or trace checkboxes and no empty-name error.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.common.DummyListing;
import com.ca.intertest.common.Member;
import com.ca.intertest.common.Messages;
import com.ca.intertest.common.verifytoUpperCase;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.tools.HexUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class NewItemPage extends WizardPage
{

    static final String cacopyright = "Copyright © 2017 Example Vendor";

    private static final String TITLE = Messages.NewItemPage_0;
    private static final String ENTER_ITEM_NAME = Messages.NewItemPage_1;
    private static final String SPECIAL_CHARACTERS = Messages.NewItemPage_2;
    private static final String MAXIMUM_LENGTH = Messages.NewItemPage_14;
    private static final String NAME_ALREADY_EXISTS = Messages.NewItemPage_15;
    private static final String LOAD_MODULE = Messages.NewItemPage_16;

    private Text program;
    private Button monitor;
    private Button trace;
    private Button programitem;
    private Button termitem;
    private Button tranitem;
    private NewItemWizard wizard;
    private debugSession session;
    private String CONTEXT_HELP_ID = "com.ca.intertest.additem";
    /**
     * When true the page serves a composite build: it has no radio or checkbox controls, and
     * doFinish counts a name already held by the session as done.
     */
    private boolean isCompositeSetup = false;
    private List<String> itemNames;
    /**
     * Longest accepted name: 8 for programs, and 4 once the terminal or transaction radio button
     * is chosen.
     */
    private int maxLength = 8;
    /**
     * Splits on one semicolon, comma or whitespace character with any whitespace around it, so "A,
     * B;C  D" gives A, B, C and D, while "A,,B" gives A, an empty entry and B.
     */
    private String regex = "\\s*(;|,|\\s)\\s*";
    /**
     * Last rejected name, set by the length, character and duplicate checks.
     */
    private String wrongName = null;
    /**
     * Type word placed in the length error message; the radio buttons switch it.
     */
    private String type = "program";
    private String message;
    private boolean isValid;
    /**
     * Result of the last validate run, returned by isPageComplete.
     */
    private boolean finish;
    private boolean isSelected = true;

    protected NewItemPage(String pageName, boolean isCompositeSetup)
    {
        super(pageName);
        this.isCompositeSetup = isCompositeSetup;
    }

    /**
     * Labels a radio button and hooks it so that choosing it sets the length limit and type word
     * used by validate. The deselect event that SWT sends to the button losing the selection is
     * ignored, because getSelection is then false.
     */
    private void createRadioButton(Group radio, Button btn, String message, int length, final String itemType, boolean sel)
    {
        btn.setText(message);
        btn.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e)
            {
            }

            public void widgetSelected(SelectionEvent e)
            {
                isSelected = ((Button)e.getSource()).getSelection();
                if (isSelected)
                {
                    maxLength = length;
                    type = itemType;

                    setPageComplete(finish);
                    // Runs validate again under the new limit, so itemNames and the error message
                    // match the chosen type.
                    isPageComplete();
                }
            }

        });
        // A programmatic setSelection fires no event, so the field defaults (8, program) must
        // match the button preselected here.
        btn.setSelection(sel);
    }

    public void createControl(Composite parent)
    {
        this.wizard = (NewItemWizard)getWizard();
        session = wizard.getSession();
        // With no session only a notice label is shown and program and the buttons stay null;
        // isPageComplete returns false before it touches them.
        if (session == null)
        {
            Label label = new Label(parent, SWT.BEGINNING);
            label.setText(Messages.NewItemPage_3);
            setControl(label);

            return;
        }

        setTitle(TITLE + Messages.NewItemPage_4 + session.getName());

        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        composite.setLayout(layout);

        // The radio group exists only for CICS sessions outside composite setup, and doFinish,
        // isPageComplete and itemNameExists read the buttons only under that same condition.
        if(session.isCICS() && !isCompositeSetup)
        {
            Group radio = new Group(composite, SWT.NONE);
            radio.setText(Messages.NewItemPage_5);
            GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
            gridData.horizontalSpan = 2;
            radio.setLayoutData(gridData);
            layout = new GridLayout();
            layout.numColumns = 3;
            radio.setLayout(layout);

            programitem = new Button(radio, SWT.RADIO);
            termitem = new Button(radio, SWT.RADIO);
            tranitem = new Button(radio, SWT.RADIO);

            createRadioButton(radio, programitem, Messages.NewItemPage_6, 8, "program", true);
            createRadioButton(radio, termitem , Messages.NewItemPage_7, 4, "terminal", false);
            createRadioButton(radio, tranitem, Messages.NewItemPage_8, 4, "transaction", false);

        }
        new Label(composite, SWT.NONE).setText(Messages.NewItemPage_9);
        program = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
        program.setToolTipText(Messages.NewItemPage_10);
        // Adds the verifytoUpperCase verify listener; the name patterns in isValidProgramName
        // accept only upper-case letters.
        program.addVerifyListener(new verifytoUpperCase());
        program.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e)
            {
                // Makes the container ask isPageComplete again, so every edit revalidates the
                // whole text.
                getContainer().updateButtons();
            }
        });

        GC gc = new GC(parent);
        try
        {
            gc.getCharWidth('W');
        }
        finally
        {
            gc.dispose();
        }
        GridData gridData = new GridData(GridData.BEGINNING);
        gridData.widthHint = 500;
        // The box is five text lines high and 500 pixels wide.
        gridData.heightHint = 5 * program.getLineHeight();
        program.setLayoutData(gridData);

        // Composite setup gets no checkboxes; doFinish then turns monitor and trace off instead of
        // reading them.
        if (!isCompositeSetup)
        { // non composite case
            monitor = new Button(composite, SWT.CHECK);
            monitor.setText(Messages.NewItemPage_11);
            gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
            gridData.horizontalSpan = 2;
            monitor.setLayoutData(gridData);
            monitor.setSelection(true);

            // The trace checkbox exists only for CICS sessions, and doFinish reads it only for
            // those.
            if (session.isCICS())
            {
                trace = new Button(composite, SWT.CHECK);
                trace.setText(Messages.NewItemPage_12);
                trace.setSelection(true);
                trace.setLayoutData(gridData);
            }
        }

        gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        gridData.horizontalSpan = 2;
        composite.setSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        program.setFocus();

        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, CONTEXT_HELP_ID);
        setControl(composite);
    }

    /**
     * Registers each validated name from itemNames, so validate must have run first; isPageComplete
     * does that. Processing stops at the first failure, and members registered before it stay in
     * the session.
     */
    public boolean doFinish()
    {
        // In composite setup, a name the session already holds as a file finishes at once without
        // building anything.
        if (isCompositeSetup && session.getFile(program.getText().trim()) != null) // load module already
            return true;

        List<Member> members = new ArrayList<Member>();
        String itemtype = "PROGID";
        String prefix = "";

        if (session.isCICS() && !isCompositeSetup)
        {
            if (termitem.getSelection())
            {
                prefix = "$TERM_";
                itemtype = "TERMID";
            }
            else if (tranitem.getSelection())
            {
                prefix = "$TRAN_";
                itemtype = "TRANID";
            }
        }
        for(String s: itemNames)
        {
            Member m = new Member();
            m.setName(s);
            members.add(m);
            // The stored name carries the prefix, so terminal T001 becomes $TERM_T001. The same
            // key is used by the getFile lookup below and by itemNameExists.
            String name = prefix + s.trim();
            m.setName(name);

            if (isCompositeSetup)
            {
                m.setMonitor(false);
                m.setStatementTrace(false);
            }
            else
            {
                m.setMonitor(monitor.getSelection());
                if (session.isCICS())
                    m.setStatementTrace(trace.getSelection());
            }
            m.setAttribute("item_type", itemtype);
            DummyListing dummy = new DummyListing(m, session);

            dummy.build();

            // 2 means the program was found
            if (dummy.getResult() != 2)
            {
                MessageDialog.openError(getShell(), TITLE, HexUtil.getErrorText(dummy.getInterrupt()));
                return false;
            }

            // File and Program are created in Debug and need to be
            // retrieved from the debug model to adjust things.
            debugFile file = session.getFile(m.getName());

            if (file == null)
            {
                MessageDialog.openError(getShell(), TITLE, Messages.NewItemPage_13);
                return false;
            }

            if (isCompositeSetup)
            {
                file.setMonitor(false);
                file.setStatementTrace(false);
            }
            else
            {
                // The choices are applied to the file taken from the session as well as to m; for
                // CICS the file is also marked as manually added.
                file.setMonitor(monitor.getSelection());
                if (session.isCICS())
                {
                    file.setStatementTrace(trace.getSelection());
                    file.setManuallyAddedProgram(true);
                }
            }
        }
        return true;
    }

    /**
     * Called by the wizard container on every text change through updateButtons. Each call
     * revalidates and rebuilds itemNames.
     */
    @Override
    public boolean isPageComplete()
    {
        // A null session means createControl built only the notice label.
        if (session == null)
            return false;
        setErrorMessage(null);

        if(isCompositeSetup)
        {
            setErrorMessage(Messages.NewItemPage_16); // Item must be a load module
        }
        else if(session.isCICS())
        {
            if(!termitem.getSelection() && tranitem.getSelection())
            {
            }
        }
        validate();
        // The result is whatever validate leaves in finish.
        return finish;
    }

    /**
     * Rebuilds itemNames from the current text and sets finish. When several names are wrong, each
     * error overwrites the last, so only the last one is shown.
     */
    private void validate()
    {
        // Starts valid; any failing name below turns it off.
        finish = true;

        setErrorMessage(null);

        itemNames = new ArrayList<String>(Arrays.asList(program.getText().split(regex)));
        for(String name: itemNames)
        {
            // Names within the limit go through both the duplicate check and the character check,
            // and either one can clear finish.
            if (name.length()>0 && name.length() <= maxLength)
            {
                itemNameExists(name);
                if (!isValidProgramName(name))
                {
                    message = MessageFormat.format(SPECIAL_CHARACTERS, name);
                    setErrorMessage(message);
                    finish = false;
                }
            }
            else if (itemNames.size() <= 1 && name.length() == 0)
            {
                if (!isCompositeSetup)
                {
                    setErrorMessage(ENTER_ITEM_NAME);
                    finish = false;
                }
            }
            else if (name.length() > maxLength)
            {
                wrongName = name;
                message = MessageFormat.format(MAXIMUM_LENGTH, type, wrongName, maxLength);
                setErrorMessage(message);
                finish = false;
            }
        }
        // Empty entries are removed only here, so doFinish never sees them. Text made only of
        // separators leaves the list empty, which is an error outside composite setup.
        itemNames.removeAll(Arrays.asList("", null)); // remove all empty entries.
        if (itemNames.isEmpty() && !isCompositeSetup)
        {
            setErrorMessage(ENTER_ITEM_NAME);
            finish = false;
        }
    }

    /**
     * The first character must be A-Z, @, # or $, and later ones may also be digits. For example,
     * 1ABC fails on its first character and AB-C on the hyphen. Only names of length 1 or more
     * reach this method, as substring(0,1) needs.
     */
    private boolean isValidProgramName(String name)
    {
        String first = name.substring(0,1);
        String rest = name.substring(1,name.length());
        Pattern firstPattern = Pattern.compile("[^A-Z@#$]");
        Matcher firstMatcher = firstPattern.matcher(first);
        Pattern restPattern = Pattern.compile("[^0-9A-Z@#$]");
        Matcher restMatcher = restPattern.matcher(rest);

        if(firstMatcher.find() || restMatcher.find())
        {
            isValid = false;
            wrongName = name;
        }
        else
            isValid = true;
        return isValid;
    }

    /**
     * Fails the page when the session already has a file under the prefixed name; in composite
     * setup nothing is flagged.
     */
    private void itemNameExists(String item)
    {
        // terminals and transactions are held under their prefix, as doFinish adds them
        String prefix = "";
        if (session.isCICS() && !isCompositeSetup)
            prefix = termitem.getSelection() ? "$TERM_" : tranitem.getSelection() ? "$TRAN_" : "";
        if (session.getFile(prefix + item) != null && !isCompositeSetup)
        {
            wrongName = item;
            finish = false;
            message = MessageFormat.format(NAME_ALREADY_EXISTS, wrongName);
            setErrorMessage(message);
        }
    }

    /**
     * Returns the whole trimmed text, separators included, not the split itemNames.
     */
    public String getProgramName()
    { // for composite build
        return program.getText().trim();
    }

}
