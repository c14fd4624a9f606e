package com.ca.intertest.debug;

import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.tools.ITException;
import com.ca.intertest.tools.SynchSymbolicMessage;
import com.ca.intertest.tools.SynchronizeMessage;
import com.ca.intertest.wizards.SelectSymbolicWizard;
import com.ca.intertest.wizards.SymbolicWizardDialog;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;

// Runs the symbolic selection wizard and records the user's choice in the SynchSymbolicMessage.

final class SynchSymbolic implements Runnable {
   
   private final SynchSymbolicMessage synchsymbol;
   private final SynchronizeMessage synchmsg;
   private final debugSession session;
   private final String errorMsg;
 
   /**
    * Only set when the dialog returns 1; read later by getFile.
    */
   private debugFile file = null;
   private boolean monitor = true;
   
   SynchSymbolic(debugSession session, 
                 SynchSymbolicMessage synchsymbol,
                 SynchronizeMessage synchmsg,
                 String errmsg) {
      this.session = session;
      this.synchsymbol = synchsymbol;
      this.synchmsg = synchmsg;
      this.errorMsg = errmsg;
   }

   @Override
   public void run() {
      // Display relevant error messages, if any
      if(errorMsg != null) {
         // A null shell parents the error dialog to no window; it is shown before the wizard
         // opens.
         MessageDialog.openError(null, Messages.SelectSymbolicWizard_1, errorMsg);
      }
      // Launch Synch wizard
      SelectSymbolicWizard wizard = new SelectSymbolicWizard(session, synchmsg);
      SymbolicWizardDialog dialog = new SymbolicWizardDialog(null, wizard);
      dialog.create();
      int result = dialog.open();
      // Update the message with user's selection
      try {
         SynchronizeMessage.SynchProtsym prot = wizard.getProtsym();
         // The dialog result decides the submessage ID: 0 records the chosen data set as 1, result
         // 1 sets 3 and result 1024 sets 2.
         switch (result) {
         case Window.OK: {
            // User selected a symbolic data set; selection is 1-based
            int ix = synchmsg.getProtsyms().indexOf(prot) + 1;
            synchsymbol.setSelection(ix);
            synchsymbol.setSubmessageID(1);
            synchsymbol.setDDName(prot.getDDName());
            synchsymbol.setDSN(prot.getDSN());
            synchsymbol.setDate(prot.getDate());
            synchsymbol.setTime(prot.getTime());
            break;
         }
         case Window.CANCEL:
            synchsymbol.setSubmessageID(3);
            file = session.getFile(synchmsg.getProgram());
            monitor = false;   // Disable monitoring of the file
            break;
         case 1024:
            monitor = false;
            synchsymbol.setSubmessageID(2);
            break;
         default:
            break;
         }
      } catch (ITException e) {
         Logger.loggit(e);
      }
   }
   
   /** Returns the refreshed file when a symbolic was selected; otherwise the remembered file, or null */
   public debugFile getFile() {
      // The file is only picked up when result 1 cleared monitor; result 1024 also clears monitor
      // but leaves file null, so it returns null.
      if(!monitor) {
         // Submessage 2 keeps monitoring on, so setMonitor is skipped for it.
         if(file != null && synchsymbol.getSubmessageID() != 2) {
            file.setMonitor(false, false); // Turn off monitoring for the file
            file = null;
         }
      }
      else {   // Refresh the file from the selected symbolic data set
         // With monitor still true, the refresh uses whatever DSN, date and time the run step
         // stored, including when the dialog was cancelled through the default branch.
         file = session.refreshFile(synchsymbol.getProgram(), 
           synchsymbol.getDSN(), true, false, true, 
           synchsymbol.getDate(), synchsymbol.getTime(), "SynchSymbolic");
      }
      return file;
   }
}
