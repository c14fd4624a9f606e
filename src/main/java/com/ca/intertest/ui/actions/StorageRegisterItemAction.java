package com.ca.intertest.ui.actions;

import com.ca.intertest.debug.debugFile;
import com.ca.intertest.ui.lister.ListerEditor;
import com.ca.intertest.ui.views.data.AbstractDataViewPage;
import com.ca.intertest.ui.views.data.AbstractDataViewPageBook;
import com.ca.intertest.wizards.MemoryWizardDialog;
import com.ca.intertest.wizards.StorageWizard;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.part.IPage;

/**
 * This defines the storage Register menu action
 */
public class StorageRegisterItemAction implements IViewActionDelegate
{
   /** Copyright statement */
   static final String cacopyright = "Copyright \ufffd 2017 Acme";

   /** Listing Editor book for multiple listings */
   private AbstractDataViewPageBook book = null;

   /** Listing Editor page for a single listing */
   private AbstractDataViewPage page = null;

   /** Page Debugitem */
   private debugFile debugitem;

   /** Listing Editor */
   protected ListerEditor editor;

   /**
    * Initializes this action delegate with the page
    */
   public void init(IPage page)
   {
      if (page instanceof AbstractDataViewPage)
      {
         this.page = (AbstractDataViewPage) page;
         // Any other item kind leaves the action disabled.
         this.debugitem = this.page.getDebugitem() instanceof debugFile ? (debugFile) this.page.getDebugitem() : null;
         this.editor = this.page.getEditor();
      }
      else
      {
         this.page = null;
         this.debugitem = null;
         this.editor = null;
      }
   }

   /**
    * Initializes this action delegate with the View
    */
   public void init(IViewPart view)
   {
      if (view instanceof AbstractDataViewPageBook)
      {
         this.book = (AbstractDataViewPageBook) view;
      }
   }

   /**
    *  Called when we need to run the action (on a menu selection). Open the
    * memory command dialog to collect details of the command.
    */
   public void run(IAction action)
   {
      if (this.book != null)
      {
         // The book's current page can change between calls, so the fields are refreshed from it
         // before every run.
         this.init(this.book.getCurrentPage());
      }

      // Run rechecks only the breakpoint state, not the monitor, CICS or file conditions used for
      // enablement.
      if (this.page == null || this.page.getSession().isAtBreakpoint() == false)
      {
         return;
      }

      StorageWizard wizard = new StorageWizard();
      wizard.init(editor);

      MemoryWizardDialog dialog = new MemoryWizardDialog(page.getSite().getShell(), wizard);
      dialog.create();
      dialog.open();
   }

   /**
    * Enable the menu item for a monitored file when the CICS session is at a breakpoint.
    */
   public void selectionChanged(IAction action, ISelection selection)
   {
      boolean result = false;

      if (this.book != null)
      {
         this.init(this.book.getCurrentPage());
      }

      // A null debug item, including after a non-data page cleared it, leaves the action disabled.
      if (this.debugitem != null && this.debugitem.isMonitor() == true)
      {
         /* the monitored session must be at a breakpoint */
         if (this.page != null && this.page.getSession().isAtBreakpoint() && this.page.getSession().isCICS() == true)
         {
            result = true;

            /* disable unless the item is a file */
            if (this.page != null && !(this.debugitem instanceof debugFile))
            {
               result = false;
            }
         }
      }

      action.setEnabled(result);
   }
}
