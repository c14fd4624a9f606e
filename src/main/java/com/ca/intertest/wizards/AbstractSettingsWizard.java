/*
 * Keeps a String-to-String copy of the session's stored attributes that settings pages read with
 * get and change with put. performFinish has the starting page save its widgets and writes each
 * changed key back to the session store. It starts statement trace or data monitoring when those
 * keys change and applies the server, application id and flags to the session. It then saves the
 * store and posts the session. performSubmit runs the finish only when every page passes its
 * submit checks.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.IntertestPlugin;
import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.common.ResourceProperty;
import com.ca.intertest.debug.debugCICSSession;
import com.ca.intertest.debug.debugMarkerGroup;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.server.FileServer;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractSettingsWizard extends Wizard {

	static final String cacopyright = "Copyright \ufffd 2017 Example Corp"; //$NON-NLS-1$

	protected debugSession session = null;

	/**
	 * Working copy of the store's attributes; get returns an empty string for keys missing here.
	 */
	protected HashMap<String, String> settings;
	protected boolean submit = false;
	
	protected String applID;
	protected FileServer fileServer = null;
	
	public AbstractSettingsWizard(debugSession session, boolean submit) {
		this.session = session;
		this.submit = submit;
		
		setWindowTitle(Messages.AbstractSettingsWizard_0);
		
		refreshAttributes();
		
		fileServer = session.getServer();
		
		if (session.isCICS()) {
			applID =  ((debugCICSSession) session).getApplID();
		}
		
		else {
			applID = ""; //$NON-NLS-1$
		}
		
	}

	/**
	 * Reuses the existing map: clears it and copies the store's attributes in again, dropping any
	 * puts not yet written back.
	 */
	public void refreshAttributes() {
		final HashMap<String, String> attrs = session.getStore().getAttributes();
		
		if (settings == null)
			settings = new HashMap<String, String>(attrs.size());
		else
			settings.clear();
		
		settings.putAll(attrs);
	}
	
	public abstract void addPages();
	
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
	}

	public debugSession getSession() {
		return session;
	}


	public boolean isSubmit() {
		return submit;
	}
	
	public void buttonPressed(int buttonID) {

	}
	
	public boolean performCancel() {
		return super.performCancel();	
	}

	
	public boolean performFinish() {
		
		// Only the starting page's saveSettings runs before the map is written out.
		final AbstractSettingsPage page = (AbstractSettingsPage) getStartingPage();
		page.saveSettings();
		
		/*
		 * Store settings, if changed
		 */
		ResourceProperty store = session.getStore();
		
		for (Map.Entry<String, String> item : settings.entrySet()) {
			String key = item.getKey();
			String oldvalue = store.getString(key);
			
			String newvalue = item.getValue();
		
			// Keys whose value matches the store are skipped; a key the store lacks (null) is
			// always written. For example, store "true" and settings "true" skip; store null and
			// settings "false" write.
			if (oldvalue != null && oldvalue.equals(newvalue)) {
				continue;
			}

			store.setValue(key, newvalue);
	
			// A changed back_trace value triggers addStatementTrace; any exception from it is
			// ignored.
			if (key.equals("back_trace")) { //$NON-NLS-1$
				try {
					session.addStatementTrace(session, true);
				} catch (Exception e) {
				}
			} 
			
			else if (key.equals("data_monitor")) { //$NON-NLS-1$
				// A changed data_monitor value only adds a data monitor when back_trace in the
				// settings map parses to true.
				final String backtrace = settings.get("back_trace"); //$NON-NLS-1$
				
				if (Boolean.parseBoolean(backtrace)) {
					try {
						session.addDataMonitor(session, true);
					} catch (Exception e) {
					}
				}
			}
		}


		session.setServer(fileServer);
		
		if (session.isCICS()) {		
			((debugCICSSession) session).setApplID(applID);
		}
		
		String stepafter = settings.get("step_after"); //$NON-NLS-1$
		session.setAfter(Boolean.parseBoolean(stepafter));
		
		// A missing key gives null, which parseBoolean turns into false.
		final String defaultStatementTrace = settings.get("default_statement_trace"); //$NON-NLS-1$		
		session.setDefaultStatementTraceForAutomaticallyAddedPrograms(Boolean.parseBoolean(defaultStatementTrace));
		
		store.save();
	
		try {
			// The session is posted only after the store is saved; a failure is logged and
			// finishing still succeeds.
			session.post(null);
		} catch (Exception e) {
			Logger.loggit(e);
		}
		
		return true;
	}
	
	public boolean containsKey(String key) {
		return settings.containsKey(key);
	}
	
	public String get(String key) {

		if (settings.containsKey(key))
		    return settings.get(key);
		else
			return ""; //$NON-NLS-1$
	}
	
	public String put(String key, String value) {
		return settings.put(key, value);

	}
	
	public debugMarkerGroup getMarkergroup() {
		return session.getMarkergroup();
	}

	public String getApplID() {
		return applID;
	}

	public FileServer getFileServer() {
		return fileServer;
	}

	public void setApplID(String applID) {
		this.applID = applID;
	}

	public void setFileServer(FileServer fileServer) {
		this.fileServer = fileServer;
	}
	
	/**
	 * Finishes only when every page passes submit checks and the wizard can finish. The closing
	 * canSubmit call runs the checks again, so a failing page shows its error and the result is
	 * false.
	 */
	public boolean performSubmit() {
		boolean ok = true;
		
		if (this.canSubmit() && this.canFinish()) {
			ok = performFinish();
		}
		
		if (ok) {
			return canSubmit();
		}
		else 
			return false;
	}

	public boolean canSubmit() {	
		// Each page must be an AbstractSettingsPage; checking stops at the first one that fails,
		// and later pages keep their earlier messages.
		for (IWizardPage page : getPages()) {
			if (!((AbstractSettingsPage) page).canSubmit())
				return false;
		}
	
		return true;
	}
	

	@Override
	public Image getDefaultPageImage() {
		// Uses the breakpoint banner image when the plugin registry has it; otherwise falls back
		// to the default page image.
		ImageDescriptor newimage = IntertestPlugin.getDefault().getImageRegistry().getDescriptor("BANNER_ICON_BREAKPOINT"); //$NON-NLS-1$
		if (newimage != null)
		    return IntertestPlugin.getDefault().getImageRegistry().get("BANNER_ICON_BREAKPOINT"); //$NON-NLS-1$
		else
		    return super.getDefaultPageImage();
	}
}
