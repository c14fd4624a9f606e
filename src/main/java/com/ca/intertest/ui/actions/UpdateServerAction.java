package com.ca.intertest.ui.actions;

import com.ca.intertest.server.ServerElement;
import com.ca.intertest.server.ServerList;
import com.ca.intertest.ui.views.server.ServerView;
import com.ca.intertest.wizards.IntertestWizardDialog;
import com.ca.intertest.wizards.ServerWizard;
import com.ca.testingtools.core.TTServer;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

/**
 *  This class defines server view update action
 */
public class UpdateServerAction implements IViewActionDelegate,  IDoubleClickListener
{
   /** Copyright statement */
   static final String cacopyright = "Copyright \ufffd 2017 Acme";

   /** Current selection*/
   private IStructuredSelection selection;

   /** Server View */
   private ServerView view;

   /**
    *  Initializes this action delegate with the view
    */
   public void init(IViewPart view)
   {
      // The cast throws ClassCastException when the delegate is attached to any view other than
      // ServerView.
      this.view = (ServerView) view;
   }

   /**
    * This method is called on a server update action
    */
   public void run(IAction action)
   {
      // Assumes a prior selectionChanged stored a non-empty structured selection whose first
      // element is a ServerElement.
      ServerElement server = (ServerElement) this.selection.getFirstElement();
      ServerWizard wizard = new ServerWizard(server);
      IntertestWizardDialog dialog = new IntertestWizardDialog(view.getSite().getShell(), wizard);
      dialog.create();
      // Zero is the dialog's OK code; only then is the server's status rechecked, here with 500L
      // passed as the argument.
      if (dialog.open() == Window.OK)
      {
         server.checkStatus(500L);
      }

      /* look up the matching Tomcat server, if any */
      TTServer oldTTServer = ServerList.getInstance().getTomcatServer(server);

      /* update the Tomcat server values hostname, port & name */
      if (oldTTServer != null)
      {
         oldTTServer.setHostname(server.getHostname());
         oldTTServer.setName(server.getName());
         oldTTServer.setPort(server.getPort());
      }
   }

   /**
    * when the user changes a selection in the view
    */
   public void selectionChanged(IAction action, ISelection selection)
   {
      this.selection = (IStructuredSelection) selection;
   }

   /**
    * called on a double-click on a mouse
    */
   public void doubleClick(DoubleClickEvent event)
   {
      // A null action is passed because selectionChanged ignores it and run never reads it.
      selectionChanged(null, event.getSelection());
      run(null);
   }
}
