/*
 * Wizard holding a single NewItemPage and giving it the debug session that items are added to. The
 * session comes either from init with a workbench selection, taken from a resource or a debug
 * element, or from init with a session directly. The page reads it through getSession when it
 * builds its controls, so an init call must come before the page is shown. On finish the wizard
 * records the page's trimmed text for getProgramName and then hands off to the page's doFinish.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.IntertestPlugin;
import com.ca.intertest.common.Messages;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.IDebug;
import com.ca.intertest.debug.debugSession;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class NewItemWizard extends Wizard implements INewWizard
{

    static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";

    private debugSession session;
    protected NewItemPage page;
    private boolean isCompositeSetup = false;
    private String mainProgramName; // for composite build

    public NewItemWizard()
    {
        this.setForcePreviousAndNextButtons(false);
        setWindowTitle(Messages.NewItemWizard_Title);
    }
    public NewItemWizard(boolean isCompositeSetup)
    {
        this.isCompositeSetup = isCompositeSetup;
        this.setForcePreviousAndNextButtons(false);
        setWindowTitle(Messages.NewItemWizard_Title);
    }

    @Override
    public boolean performFinish()
    {
        // The name is read before doFinish, so it is recorded even when finishing fails.
        mainProgramName = page.getProgramName(); // for composite build that needs the name of the pgm
        return page.doFinish();
    }

    @Override
    public void addPages()
    {
        page = new NewItemPage("NewItem", isCompositeSetup);
        addPage(page);
        super.addPages();
    }

    public void init(IWorkbench workbench, IStructuredSelection selection)
    {
        // If the first element is neither kind, or the selection is empty, the session stays as it
        // was, possibly null, and the page then shows only its notice label.
        Object selected = selection.getFirstElement();

        if (selected instanceof IResource)
            session = Debug.getInstance().getSession((IResource) selected);
        else if (selected instanceof IDebug)
            session = ((IDebug) selected).getSession();
    }

    public debugSession getSession()
    {
        return session;
    }

    /**
     * Lets callers supply a session directly, without going through a workbench selection.
     */
    public void init(debugSession session)
    {
        this.session = session;
    }

    /**
     * Falls back to the wizard default when the banner icon is not registered. The registry keeps
     * the image and disposes it.
     */
    public Image getDefaultPageImage()
    {
        ImageDescriptor newimage = IntertestPlugin.getDefault().getImageRegistry().getDescriptor("BANNER_ICON_NEW_ITEM");
        if (newimage == null)
            return super.getDefaultPageImage();
        else
            return IntertestPlugin.getDefault().getImageRegistry().get("BANNER_ICON_NEW_ITEM");
    }

    public String getProgramName()
    { // for composite build
        return mainProgramName;
    }
}
