/*
 * Builds the wizard page for creating or editing a server connection and writes the entered values
 * back into the server list. SetServer decides the mode before createControl runs: with no server
 * the fields get defaults, otherwise they are filled from the existing FileServer. Edits to the
 * name, host, port and user fields make the wizard recheck isPageComplete, which validates them
 * and rejects duplicate names. performUpdate then creates or updates the server, saves the list
 * and reveals the server in the server view. The JCL text passes through the JCL field, which is
 * filled from preferences, the edit dialog or the server.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.IntertestPlugin;
import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.common.TextUtil;
import com.ca.intertest.common.verifyDigit;
import com.ca.intertest.common.verifytoUpperCase;
import com.ca.intertest.dialogs.JclEditDialog;
import com.ca.intertest.server.FileServer;
import com.ca.intertest.server.ServerElement;
import com.ca.intertest.server.ServerList;
import com.ca.intertest.tools.ITException;
import com.ca.intertest.ui.views.server.ServerView;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Also receives modify events from the text fields through modifyText.
 */
public class ServerWizardPage extends WizardPage implements ModifyListener
{
   static final String cacopyright = "Copyright \251 2017 Example Vendor";

   private static final String NON_SECURE_PROTOCOLS = "HTTP/WS"; // TODO LANG
   private static final String SECURE_PROTOCOLS = "HTTPS/WSS"; // TODO LANG

   private static final String NEW_CONTEXT_HELP_ID = "com.ca.intertest.serverWizardPageNew";
   private static final String OLD_CONTEXT_HELP_ID = "com.ca.intertest.serverWizardPageOld";

   private Text name;

   private Text host;

   private Text port;

   private Button savepswd;

   private Button defaultServerCheckbox;

   private Button blank;

   private Text UserID;

   private Button ResetJCL;

   private Button EditJCL;

   /**
    * Job stream edited on this page; filled in createControl, replaced by the reset and edit
    * buttons, and stored on the FileServer in performUpdate.
    */
   private String JCL;

   /**
    * Server being edited, or null until performUpdate creates one for a new entry; performUpdate
    * sets it back to null if adding it to the list fails.
    */
   private ServerElement server = null;

   private ServerList serverlist;

   private Label useridlabel;

   private Label protocolLabel;

   /**
    * True unless SetServer received a non-null server; it must be settled before createControl
    * because it chooses which widgets appear, the defaults and the help context.
    */
   private boolean newserver = true;

   private Combo protocol;
   
   /**
    * Computed once when the class loads, from the plugin's two admin checks; it only controls
    * whether the JCL settings group is shown for an existing server.
    */
   private static final boolean admin;
   static {
	  IntertestPlugin plugin = IntertestPlugin.getDefault();
	  admin = plugin.isAdmin() && plugin.isOldAdmin();
   }

   /**
    * Constructor for ServerWizardPage.
    * 
    * @param pageName
    */
   public ServerWizardPage(String pageName, String title, ImageDescriptor titleImage)
   {
      super(pageName, title, titleImage);
      setDescription(Messages.ServerWizardPage_description);
   }

   /**
    * Call before createControl; passing null switches the page to new-server mode.
    */
   public void SetServer(ServerElement server)
   {
      this.server = server;
      newserver = (server == null);
   }

   /**
    * @see IDialogPage#createControl(Composite)
    */
   public void createControl(Composite parent)
   {
      GridData data;
      Label label;
      Point extent;

      // Kept for performUpdate, which adds new servers to this list.
      serverlist = ServerList.getInstance();

      // Source of the defaults for a new server: port, save-password flag and JCL stream.
      ScopedPreferenceStore store = new ScopedPreferenceStore(new ConfigurationScope(), "com.ca.intertest");

      Composite top = new Composite(parent, SWT.NULL);
      top.setLayout(new GridLayout(1, false));

      Composite two_col = new Composite(top, SWT.NULL);
      two_col.setLayout(new GridLayout(2, false));

      label = new Label(two_col, SWT.NULL);
      label.setText(Messages.ServerWizardPage_name);
      label.setAlignment(SWT.RIGHT);
      data = new GridData();
      data.grabExcessHorizontalSpace = false;
      data.horizontalAlignment = GridData.END;
      label.setLayoutData(data);

      name = new Text(two_col, SWT.BORDER);
      data = new GridData(GridData.FILL_HORIZONTAL);
      data.grabExcessHorizontalSpace = false;
      data.horizontalAlignment = GridData.BEGINNING;
      name.setLayoutData(data);

      label = new Label(two_col, SWT.NULL);
      label.setText(Messages.ServerWizardPage_host);
      label.setAlignment(SWT.RIGHT);
      data = new GridData();
      data.grabExcessHorizontalSpace = false;
      data.horizontalAlignment = GridData.END;
      label.setLayoutData(data);

      host = new Text(two_col, SWT.BORDER);
      data = new GridData(GridData.FILL_HORIZONTAL);
      data.grabExcessHorizontalSpace = false;
      data.horizontalAlignment = GridData.BEGINNING;
      host.setLayoutData(data);

      label = new Label(two_col, SWT.NULL);
      label.setText(Messages.ServerWizardPage_port);
      label.setAlignment(SWT.RIGHT);
      data = new GridData();
      data.grabExcessHorizontalSpace = false;
      data.horizontalAlignment = GridData.END;
      label.setLayoutData(data);

      port = new Text(two_col, SWT.BORDER);
      // Five characters cover the largest allowed port, 65535; isPageComplete still checks the
      // range.
      port.setTextLimit(5);
      port.setToolTipText(String.format(Messages.ServerWizardPage_4, 65535));
      data = new GridData(GridData.FILL_HORIZONTAL);
      // Sizes the field to five digits in the field's own font: if "0" measures 7 pixels, the
      // width hint is 35. The GC is disposed in finally because it holds a native resource.
      GC gc = new GC(port);
      try
      {
         extent = gc.textExtent("0"); //$NON-NLS-1$
         data.widthHint = extent.x * 5;
      }
      finally
      {
         gc.dispose();
      }
      data.grabExcessHorizontalSpace = false;
      data.horizontalAlignment = GridData.BEGINNING;
      
      //protect port from any text
      port.addVerifyListener(new verifyDigit(false));
      
      port.setLayoutData(data);
      port.addFocusListener(new FocusListener()
      {
         public void focusGained(FocusEvent e)
         {
            // Selects the whole port on entry so typing replaces the old number.
            port.setSelection(0, port.getText().length());
         }

         public void focusLost(FocusEvent e)
         {
         }
      });
      
      protocolLabel = new Label(two_col, SWT.NULL);
      protocolLabel.setText(Messages.ServerWizardPage_protocol);
      data = new GridData();
      data.grabExcessHorizontalSpace = false;
      data.horizontalAlignment = GridData.BEGINNING;
      protocolLabel.setLayoutData(data);
      
      protocol = new Combo(two_col, 40);
   	  data = new GridData(GridData.FILL_HORIZONTAL);
   	  data.grabExcessHorizontalSpace = false;
   	  data.horizontalAlignment = GridData.BEGINNING;
   	  protocol.setLayoutData(data);
   	  
   	  // Index 0 is the secure entry and index 1 the non-secure one; the select calls below rely on
   	  // this order.
   	  protocol.add(SECURE_PROTOCOLS);
   	  protocol.add(NON_SECURE_PROTOCOLS);
   	  

   	  protocol.setToolTipText(Messages.ServerWizardPage_protocol_tooltip);

      // Empty labels fill the left column so the checkboxes line up under the input fields.
      label = new Label(two_col, SWT.NULL);
      defaultServerCheckbox = new Button(two_col, SWT.CHECK);
      defaultServerCheckbox.setText(Messages.ServerWizardPage_defaultServer);

      label = new Label(two_col, SWT.NULL);

      // Never shown, but it still takes a grid cell in the two-column layout.
      blank = new Button(two_col, SWT.CHECK);
      blank.setVisible(false);

      useridlabel = new Label(two_col, SWT.NULL);
      useridlabel.setText(Messages.ServerWizardPage_UserID);
      useridlabel.setAlignment(SWT.RIGHT);
      data = new GridData();
      data.grabExcessHorizontalSpace = false;
      data.horizontalAlignment = GridData.END;
      useridlabel.setLayoutData(data);

      UserID = new Text(two_col, SWT.BORDER);
      // put the text in the field in upper case
      UserID.addVerifyListener(new verifytoUpperCase());
      data = new GridData(GridData.FILL_HORIZONTAL);
      data.grabExcessHorizontalSpace = false;
      data.horizontalAlignment = GridData.BEGINNING;
      UserID.setLayoutData(data);

      label = new Label(two_col, SWT.NULL);
      savepswd = new Button(two_col, SWT.CHECK);
      savepswd.setText(Messages.ServerWizardPage_Save_Password);

      if (!newserver)
      {
         // Only existing servers get this button; it acts on the stored server through
         // resetUserDialog.
         Button clearpassword = new Button(top, SWT.PUSH);
         clearpassword.setText(Messages.ServerWizardPage_2);
         clearpassword.addSelectionListener(new SelectionListener()
         {

            public void widgetDefaultSelected(SelectionEvent e)
            {
            }

            public void widgetSelected(SelectionEvent e)
            {
               server.resetUserDialog();
            }

         });

      }

      Group JCL_Group = new Group(top, SWT.NONE);
      data = new GridData();
      data.exclude = false;
      JCL_Group.setLayoutData(data);
      JCL_Group.setLayout(new GridLayout(2, false));
      JCL_Group.setText( Messages.ServerWizardPage_JCL_Settings );

      ResetJCL = new Button(JCL_Group, SWT.PUSH);
      ResetJCL.setText( Messages.ServerWizardPage_Default_JCL );
      ResetJCL.setToolTipText( Messages.ServerWizardPage_JCL_tooltip );
      ResetJCL.setAlignment(SWT.RIGHT);
      ResetJCL.addSelectionListener(new SelectionListener()
      {

         public void widgetDefaultSelected(SelectionEvent e)
         {
         }

         public void widgetSelected(SelectionEvent e)
         {

            // Replaces the current JCL with the stream from the configuration preferences; nothing
            // reaches the server until performUpdate.
            ScopedPreferenceStore store = (ScopedPreferenceStore) IntertestPlugin.getConfigurationPreferences();
            JCL = store.getString( "JCL_stream" );

         }

      });

      EditJCL = new Button(JCL_Group, SWT.PUSH);
      EditJCL.setText( Messages.ServerWizardPage_Edit_JCL );
      EditJCL.addSelectionListener(new SelectionListener()
      {

         public void widgetDefaultSelected(SelectionEvent e)
         {
         }

         public void widgetSelected(SelectionEvent e)
         {
            // Opens the editor on the current JCL; the result is kept only when the dialog closes
            // with OK, so Cancel leaves JCL unchanged.
            JclEditDialog dialog = new JclEditDialog(getShell(),JCL);
            int ok = dialog.open();
            if (ok == Window.OK)
            {
               JCL = dialog.getJclStream();
            }

         }

      });
      
      // The group is still built in every case so its buttons exist, but it is shown only when
      // editing and the plugin reports admin rights.
      if (newserver || !admin)
      {
    	  JCL_Group.setVisible(false);
      }

      if (newserver)
      {
         name.setText(Messages.ServerWizardPage_8);
         host.setText(Messages.ServerWizardPage_9);
         port.setText(store.getString("DEFAULT_SERVER_PORT"));
         defaultServerCheckbox.setSelection(false);
         savepswd.setSelection(store.getBoolean("DEFAULT_SERVER_SAVE_PASSWD"));

         // The user ID defaults to the USERNAME environment variable in upper case, or an empty
         // string when it is not set.
         String userid = System.getenv("USERNAME");
         UserID.setText(userid == null ? "" : userid.toUpperCase());
         JCL = store.getString( "JCL_stream" );
         // default to secure
         protocol.select(0);
      }
      else
      {
         name.setText(server.getName());
         host.setText(server.getHostname());
         port.setText(Integer.toString(server.getPort()));
         // Only a stored protocol equal to HTTPS, ignoring case, selects the secure entry; null or
         // any other value falls back to the non-secure one.
         if (null != server.getProtocol() && server.getProtocol().equalsIgnoreCase( "HTTPS" ))
         {
        	 protocol.select(0);
        	 protocol.setText(SECURE_PROTOCOLS);
         } else
         {
        	 protocol.select(1);
        	 protocol.setText(NON_SECURE_PROTOCOLS);
         }
         
         defaultServerCheckbox.setSelection(server.isDefaultserver());
         savepswd.setSelection(server.isSavepassword());
         UserID.setText(server.getUser());
         
         // The edit path assumes the server is a FileServer in order to read its JCL stream.
         FileServer fileserver = (FileServer)server;
         JCL = fileserver.getJCL_stream();
      }

      // listen for changes in the connection data
      name.addModifyListener(this);
      // Listeners are added after the fields are filled, so setting the initial values does not
      // trigger modifyText; the protocol combo and checkboxes have no listener and do not recheck
      // the page.
      port.addModifyListener(this);
      host.addModifyListener(this);
      UserID.addModifyListener(this);

      TextUtil.setWidth(name, 30);
      TextUtil.setWidth(host, 20);
      TextUtil.setWidth(UserID, 8);
      
      // The help context differs between creating and editing.
      if( newserver )
    	  PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, NEW_CONTEXT_HELP_ID);
      else
    	  PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, OLD_CONTEXT_HELP_ID);

      setControl(top);
   }

   public void modifyText(ModifyEvent event)
   {
      // Refreshing the wizard buttons makes JFace ask the page again whether it is complete, so
      // isPageComplete runs after every change to the four text fields.
      getWizard().getContainer().updateButtons();
   }

   public boolean performUpdate() 
   {
   	   // Only the secure combo text maps to HTTPS; anything else, including text typed into the
   	   // combo, is stored as HTTP.
   	   String tempProtocol = "HTTP";
	   if (protocol.getText().equalsIgnoreCase(SECURE_PROTOCOLS) )
	   {
		   tempProtocol = "HTTPS";
	   }
	   if (newserver)
       {
          // parseInt depends on isPageComplete having already accepted the port; the new server
          // starts with the JCL from this page.
          server = new FileServer(name.getText(), host.getText(), Integer.parseInt(port.getText()), tempProtocol);
          ((FileServer) server).setJCL_stream(JCL);
          try 
          {
			serverlist.addServerElement(server);
		  } 
          catch (ITException e) 
          {
			// A failed add clears server so the check below returns false and nothing is saved.
			server = null;
            Logger.loggit(e);
		  }
       }
       else
       {
          // Editing changes the existing object in place, so the list holds the new values when
          // ServerList.save runs.
          server.setName(name.getText());
          server.setPort(Integer.parseInt(port.getText()));
          server.setHostname(host.getText());
          server.setProtocol(tempProtocol);
          ((FileServer) server).setJCL_stream(JCL);
       }
       
       if( server == null )
    	   return false;
       
       // These settings apply to both new and edited servers once a server exists.
       server.setDefaultserver(defaultServerCheckbox.getSelection());
       server.setSavepassword(savepswd.getSelection());
       server.setUser(UserID.getText());
       server.checkStatus(0L);
       
       ServerList.save();
       
   	   // Restores and activates the workbench window so the server view opened below is visible.
   	   IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
   	   // make the workbench window shell the active shell
   	   Shell shell = window.getShell();
   	   shell.setMinimized(false);
   	   shell.forceActive();
   	   shell.forceFocus();
   	   
   	   // Opens the server view and selects and reveals the saved server when the view is a
   	   // ServerView with a viewer; a PartInitException only skips this step, and the method still
   	   // returns true.
   	   try
   	   {
   		   IWorkbenchPage page = window.getActivePage();
   		   IViewPart view = page.showView( "com.ca.intertest.ui.views.serverview");
   		   if( view instanceof ServerView )
   		   {
   			   TableViewer viewer = ((ServerView)view).getViewer();
 	 		   if( viewer != null )
 	 		   {
 	 			   viewer.setSelection( new StructuredSelection(server), true);
 	 		   }
 		   }
   	   }
   	   catch( PartInitException pie)
   	   {
   	   }

       return true;
   }

   public boolean isNewserver()
   {
      return newserver;
   }

   public void setNewserver(boolean newserver)
   {
      this.newserver = newserver;
   }
   
   @Override
   public boolean isPageComplete()
   {
      // Checks run in field order and stop at the first problem, whose message stays on the page;
      // the message is cleared only when every check passes.
      String serverName = name.getText().trim();

      if (serverName.length() == 0)
      {
         setErrorMessage(Messages.ServerWizardPage_1);
         return false;
      }
      if (host.getText().trim().length() == 0)
      {
         setErrorMessage(Messages.ServerWizardPage_0);
         return false;
      }

      // Check for valid port
      String portStr = port.getText().trim();
      if (portStr.length() == 0)
      {
         setErrorMessage(Messages.ServerWizardPage_10);
         return false;
      }
      try
      {
         // A five-character entry such as 99999 fits the field but fails this range check; text
         // that is not a number ends in the catch below.
         int port = Integer.parseInt(portStr);
         if ((port < 0) || (port > 65535))
         {
            setErrorMessage(String.format(Messages.ServerWizardPage_11, 65535));
            return false;
         }
      }
      catch (NumberFormatException nfe)
      {
         setErrorMessage(Messages.ServerWizard_porterror);
         return false;
      }

      // check for duplicate ID or name
      ServerElement existing = ServerList.getInstance().getServer(serverName);
      // A name already in the list is rejected for a new server, and for an edited server only
      // when it belongs to another server, so an existing server keeping its own name passes.
      if (existing != null && (isNewserver() || existing != server))
      {
         setErrorMessage(Messages.ServerWizardPage_12);
         return false;
      }
      setErrorMessage(null);
      return true;
   }
}
