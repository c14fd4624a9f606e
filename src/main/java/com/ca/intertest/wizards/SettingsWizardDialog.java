/*
 * Wizard dialog that can add a Submit button beside the standard wizard buttons, for wizards that
 * are AbstractSettingsWizard instances. The button's presence and labels are fixed at
 * construction; its enabled state follows the wizard's canSubmit on each button update, and
 * pressing it closes the dialog with the SUBMIT return code only if performSubmit succeeds.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.common.Messages;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class SettingsWizardDialog extends IntertestWizardDialog
{
   static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";
   
   /**
    * Button ID and dialog return code for Submit.
    */
   public static final int SUBMIT = 1024;
   
   private boolean submit;
   
   private boolean cics;
   
   public SettingsWizardDialog(Shell parentShell, IWizard newWizard )
   {
      super(parentShell, newWizard);
      setDialogHelpAvailable(true);
      // Both flags are read once here, so the wizard passed in must be an AbstractSettingsWizard.
      submit = ((AbstractSettingsWizard)newWizard).isSubmit();
      cics = ((AbstractSettingsWizard)newWizard).getSession().isCICS();
   }
   
   /*
    * @see Dialog#createButtonsForButtonBar(Composite)
    */
   @Override
   protected void createButtonsForButtonBar(Composite parent)
   {
      if( submit )
      {      
         // Created before the standard buttons, so it comes first in the button bar; its label
         // depends on whether the session is CICS.
         Button button = createButton(parent, SUBMIT,
               Messages.SettingsWizardDialog_0, false);
         button.setText(cics ?Messages.SettingsWizardDialog_1:Messages.SettingsWizardDialog_2);
         button.setToolTipText(cics ?Messages.SettingsWizardDialog_3:Messages.SettingsWizardDialog_4);
         setButtonLayoutData(button);
      }
      super.createButtonsForButtonBar(parent);
   }
   
   @Override
   protected void buttonPressed(int buttonId)
   {
      if( buttonId == SUBMIT )
      {
         boolean result = ((AbstractSettingsWizard)getWizard()).performSubmit();
         if( !result )
            return; // don't complete the submission on a validation failure
         setReturnCode(SUBMIT);
         close();
         return;
      }
      else
         super.buttonPressed(buttonId);
   }
   
   @Override
   public void updateButtons()
   {
      super.updateButtons();
      if( submit )
      {
         boolean canSubmit = ((AbstractSettingsWizard)getWizard()).canSubmit();
         // getButton(SUBMIT) is only reached when submit is true, since the button exists only
         // then.
         Button button = getButton(SUBMIT);
         button.setEnabled(canSubmit);
         if (canSubmit )
         {
            getShell().setDefaultButton(button);
         }
      }
   }
}
