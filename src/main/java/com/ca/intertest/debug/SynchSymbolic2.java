package com.ca.intertest.debug;

import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.server.FileServer;
import com.ca.intertest.tools.ITException;
import com.ca.intertest.tools.SynchSymbolicMessage;
import com.ca.intertest.tools.SynchronizeMessage;

import org.eclipse.swt.widgets.Display;

// This class builds the CVMI submitted for a SynchSymbolicMessage request, both for a
// non-refresh case (where the CVMI is only generated so it can be modified) and
// for a refresh case.  It prompts the user when the dates and times of the symbolic file do not match,
// and also when there is more than one possible symbolic file.

public class SynchSymbolic2 {
   
   static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";  //$NON-NLS-1$

   private SynchronizeMessage message = null;
   private FileServer server = null;
   private debugSession session = null;
   private String loadmodule; // Associated load module name, if known, else null
   boolean doRefresh = true;


   /**
    * SynchSymbolic2 constructor
    * @param msg - input SynchronizeMessage
    * @param session - debug session, used if no session is registered for the message's session ID
    * @param file - relevant debugFile.  File's name is used as the load module to uniquely identify
    *               modified symbolics from different applications, for shared programs.
    * @param doRefresh - if true, do the full refresh processing.  If false, just
    *                                 generate the CVMI so it can be modified.
    * @throws ITException
    */
   public SynchSymbolic2(SynchronizeMessage msg, debugSession session, debugFile file, boolean doRefresh) throws ITException {
      this.doRefresh = doRefresh;
      init(msg, session, file);
   }

   /**
    * SynchSymbolic2 constructor
    * @param msg - input SynchronizeMessage
    * @param session - debug session, used if no session is registered for the message's session ID
    * @param file - relevant debugFile.  File's name is used as the load module to uniquely identify
    *               modified symbolics from different applications, for shared programs.
    * @throws ITException
    */
   public SynchSymbolic2(SynchronizeMessage msg, debugSession session, debugFile file) throws ITException {
      init(msg, session, file);
   }
   
   public void init(SynchronizeMessage msg, debugSession session, debugFile file) throws ITException {
      message = msg;
      // A session registered for the message's ID wins over the one passed in; the passed session
      // is only a fallback.
      this.session = Debug.getInstance().getSession(message.getSessionID());
      if (this.session == null) {
         this.session = session;
         if (this.session == null) {
            throw new ITException(Messages.SynchSymbolic2_0); 
         }
      }
      // Without a file server the request cannot be answered, so construction fails here rather
      // than later.
      server = this.session.getServer();
      if (server == null) {
         throw new ITException(Messages.SynchSymbolic2_1);   
      }
      // Null when no file is given, which disables the shared-program renaming in synchronizeFile.
      loadmodule = file == null ? null : file.getTitle();
   }
   
   /**
    * Method to handle SynchSymbolicMessage synchronize-file request.
    * If the date and time do not match, 
    * open a dialog box offering a choice of symbolic file. 
    * @return CVMI containing the response SynchSymbolicMessage
    */
   public CVMI synchronizeFile() {
      return synchronizeFile(null);
   }
   
   /**
    * Method to handle SynchSymbolicMessage synchronize-file request.
    * If the date and time do not match, 
    * open a dialog box offering a choice of symbolic file. 
    * @param errorMsg - error message to show before the dialog, or null
    * @return CVMI containing the response SynchSymbolicMessage
    */
   public CVMI synchronizeFile(String errorMsg) {
      
      Logger.loggit(0, String.format(Messages.SynchSymbolic2_2,
                                      message.getProgram(),  session.getName()));
      // Build response SynchSymbolicMessage
      SynchSymbolicMessage synchsymbol = new SynchSymbolicMessage();
      // Submessage 3 is the default response, kept whenever neither the exact-match path nor the
      // wizard changes it.
      try {
         synchsymbol.setSubmessageID(3);
      } catch (ITException e) {
        // Ignored
      }
      CVMI cvmi = new CVMI();
      cvmi.addMessage(synchsymbol);
      String progname = message.getProgram();
      
      synchsymbol.setProgram(progname);
      // A load module differing from the program marks a shared program; for example load module
      // APP1 and program PROGA give APP1_PROGA, so symbolics from different applications stay
      // apart.
      if(loadmodule != null && !progname.equalsIgnoreCase(loadmodule)) {  // This is a shared program; modify it
      	progname = loadmodule + "_" + progname; //$NON-NLS-1$
      	synchsymbol.setProgram(progname);
      	// The input message is renamed too, so the wizard and any refresh see the prefixed name.
      	message.setProgram(progname);
      }
      // Returned after renaming so the caller gets the final program name but no refresh or dialog
      // happens.
      if (doRefresh == false) { // Not a refresh: just generate the CVMI
         return cvmi;
      }
      
      if (message.getProtsyms().size() == 1) {
         // There is only one possible data set
         SynchronizeMessage.SynchProtsym prot = message.getProtsyms().get(0);
         // A zero date accepts the single data set without checking date and time.
         if (prot.isExact() || message.isZeroDate()) {
            // If the date and time match, submit; no need to bring up wizard
            try {
               synchsymbol.setSubmessageID(1);
            } catch (ITException e) {
               Logger.loggit(e);
            }
            synchsymbol.setDDName(prot.getDDName());
            synchsymbol.setDSN(prot.getDSN());
            // The selection is 1-based, matching the index the wizard path computes.
            synchsymbol.setSelection(1);           // DSN selected
            synchsymbol.setDate(prot.getDate());
            synchsymbol.setTime(prot.getTime());
            // Refresh the symbolic file
            session.refreshFile(progname, prot.getDSN(), true, false, true, prot.getDate(), prot.getTime(), "SynchSymbolic2");
            return cvmi; // No wizard needed
         }
      }
      // Otherwise, launch wizard.
      // Launch in UI thread. Don't go away until response set
      Display display = Display.getDefault();
      // With no display the response goes back with the default submessage 3 and no refresh.
      if(display != null) {
         SynchSymbolic synch = new SynchSymbolic(session, synchsymbol, message, errorMsg);
         display.syncExec(synch);         
         // The returned file is not used here; the call is made for its monitoring and refresh
         // side effects.
         synch.getFile();    // Process selected file and take any needed actions.
      }
      return cvmi;
   }
}
