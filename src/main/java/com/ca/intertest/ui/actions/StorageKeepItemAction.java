package com.ca.intertest.ui.actions;

import com.ca.intertest.debug.IDebug;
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
 *  This defines the storage Keep menu action
 */
public class StorageKeepItemAction implements IViewActionDelegate
{
   /** Copyright statement */
   static final String cacopyright = "Copyright \ufffd 2017 Acme";

   /** Listing Editor book for multiple listings */
   private AbstractDataViewPageBook book = null;

   /** Listing Editor page for a single listing */
   private AbstractDataViewPage page = null;

   /** Page DebugItem */
   private IDebug debugitem;

   /** Listing Editor */
   private ListerEditor editor;

   /**
    * Initializes this action delegate with the page
    */
   public void init(IPage page)
   {
      // A page that is not a data view page clears all three fields, so a stale page from an
      // earlier selection is never kept.
      if (page instanceof AbstractDataViewPage)
      {
         this.page = (AbstractDataViewPage) page;
         this.debugitem = this.page.getDebugitem();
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

      // Run rechecks only the breakpoint state, not the CICS or file conditions that
      // selectionChanged applies.
      if (this.page == null || this.page.getSession().isAtBreakpoint() == false)
      {
         return;
      }

      StorageWizard wizard = new StorageWizard();
      // The editor may be null when the current page was not a data view page.
      wizard.init(editor);

      MemoryWizardDialog dialog = new MemoryWizardDialog(page.getSite().getShell(), wizard);
      dialog.create();
      dialog.open();
   }

   /**
    * Enable the menu item if the CICS session is at a breakpoint.
    */
   public void selectionChanged(IAction action, ISelection selection)
   {
      boolean result = false;

      if (this.book != null)
      {
         // Refreshed here too so enablement follows whichever page the book currently shows.
         this.init(this.book.getCurrentPage());
      }

      // The session calls assume a page that is non-null has a non-null session.
      if (this.page != null && this.page.getSession().isAtBreakpoint() && this.page.getSession().isCICS() == true)
      {
         result = true;

         /* disable unless the item is a file */
         if (this.page != null && !(this.debugitem instanceof debugFile))
         {
            result = false;
         }
      }

      action.setEnabled(result);
   }
}
