/*
 * Breakpoint wizard page that sets an unconditional breakpoint on all paragraphs. It adds no
 * option controls of its own and relies on the base class defaults.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.common.Messages;
import com.ca.intertest.debug.UnconditionalBreakpointMessage;
import com.ca.intertest.tools.BreakpointMessage;

import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Composite;

public class ParagraphsBreakpointPage extends AbstractBreakpointPage
{
    public final static String PAGE_NAME = "All Paragraphs";
    static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";

    public ParagraphsBreakpointPage(AbstractBreakpointWizard wizard)
    {
        super(wizard, PAGE_NAME, "com.ca.intertest.breakpoint.unconditional");
    }

    @Override
    public String getMarkerType()
    {
        return "com.ca.intertest.breakpoint.unconditional";
    }

    @Override
    public String getName()
    {
        return PAGE_NAME;
    }

    @Override
    public void preLoad()
    {
        super.preLoadOptions(); // load GUI with defaults
    }

    /**
     * Marks the breakpoint for all sections, with sub type 1 and a message built from the
     * unconditional breakpoint text, then returns a new UnconditionalBreakpointMessage.
     */
    @Override
    public BreakpointMessage performFinish()
    {
        attributes.put("all_sections", true);
        attributes.put("sub_type", 1);

        attributes.put("message", getMarkerMessage(Messages.BreakpointProperties_unconditional_bp));
        return new UnconditionalBreakpointMessage();
    }

    @Override
    protected void setOptions(Composite parent)
    {
    }

    public void propertyChange(PropertyChangeEvent event)
    {
    }

}
