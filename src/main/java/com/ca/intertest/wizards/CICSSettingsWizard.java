/*
 * Wraps a single CICSSettingsPage and, before handing submission to the superclass, asks the
 * session's server whether the entered application ID is usable. performSubmit calls checkApplID,
 * which sends a "cicscheck" request carrying the ID. An exception or a positive error level counts
 * as failure; the page then shows an error and the superclass submit is skipped. addPages must run
 * first, because settingsPage starts null.
 */
package com.ca.intertest.wizards;

import com.ca.intertest.common.Messages;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.server.ServerElement;
import com.ca.intertest.server.ServerList;
import com.ca.testingtools.common.TTException;
import com.ca.testingtools.common.XMLRequest;
import com.ca.testingtools.core.ServerConnect;
import com.ca.testingtools.core.TTServer;

import java.util.HashMap;

/**
 * Settings wizard for CICS
 */
public class CICSSettingsWizard extends AbstractSettingsWizard
{
	@SuppressWarnings("unused")
	static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";

	ServerElement server;

	CICSSettingsPage settingsPage = null;

	/**
	 * @param session
	 */
	public CICSSettingsWizard(debugSession session, boolean submit)
	{
		super(session, submit);
		// The server element is taken from the session once here; its name is looked up in
		// ServerList again on each check.
		server = session.getServer();

	}

	@Override
	public void addPages()
	{
		String projName = session.getName();
		settingsPage = new CICSSettingsPage("CICS", Messages.CICSSettingsWizard_0 + projName, null); //$NON-NLS-1$
		addPage(settingsPage);
	}

	@Override
	public boolean performSubmit()
	{
		if (!checkApplID())
		{
			String message = "Could not connect to the CICS with Application ID "
			+ settingsPage.getApplID();
			settingsPage.setErrorMessage(message);
			return false;
		}
		return super.performSubmit();
	}

	/**
	 * Go out to the server to check if the Application ID is valid.
	 *
	 * @return false if any problem
	 */
	protected boolean checkApplID()
	{
		String applID = settingsPage.getApplID();
		String apacheServerName = server.getName();
		TTServer apacheServer = ServerList.getInstance().getInterTestServerByName(apacheServerName);
		ServerConnect connection = new ServerConnect(apacheServer, "intertest/server"); //$NON-NLS-1$
		XMLRequest xmlResponse = null;
		HashMap<String, Object> map = new HashMap<>(1);
		map.put("applid", applID);
		try
		{
			xmlResponse = connection.connect("cicscheck", map, true);
		}
		catch (TTException e)
		{
			e.printStackTrace();
			return false;
		}
		// Any error level above zero, e.g. 4, rejects the ID; only zero passes.
		if (xmlResponse.getErrorLevel() > 0)
		{
			return false;
		}
		return true;
	}

}
