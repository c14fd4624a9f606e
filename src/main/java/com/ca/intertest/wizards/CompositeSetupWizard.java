package com.ca.intertest.wizards;

import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.debug.CVMI;
import com.ca.intertest.debug.CVMO;
import com.ca.intertest.debug.InitMessage;
import com.ca.intertest.debug.SignonMessage;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.server.CICSConnection;
import com.ca.intertest.server.Connection;
import com.ca.intertest.tools.CSect;
import com.ca.intertest.tools.GetCompositeMessage;

import java.util.List;

import org.eclipse.jface.wizard.Wizard;

/**
 * Set up a CICS composite load module: each chosen control section becomes a monitored
 * sub-module of the session (prefix of the module + section name), with its listing loaded from
 * the listing library of the module. The server is then told which sections to monitor, whether
 * they were entered (STANDARD) or chosen from the server's own list (PRELOADED).
 */
public class CompositeSetupWizard extends Wizard
{
	static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";

	private final debugFile file;
	private final CompositeSetupPage.CompositeType type;
	private final List<CSect> csects;
	private final boolean post;
	private CompositeSetupPage page;

	/**
	 * @param file the composite (main) module
	 * @param type how the sections are chosen
	 * @param csects the sections the server sent (PRELOADED), else null
	 * @param post post the monitoring of the sub-modules to the host at once
	 */
	public CompositeSetupWizard(debugFile file, CompositeSetupPage.CompositeType type, List<CSect> csects, boolean post)
	{
		this.file = file;
		this.type = type;
		this.csects = csects;
		this.post = post;
		setWindowTitle(Messages.CompositeSetupPage_0);
	}

	@Override
	public void addPages()
	{
		page = new CompositeSetupPage("CompositeSetupPage", file, type, csects); //$NON-NLS-1$
		addPage(page);
	}

	@Override
	public boolean performFinish()
	{
		debugSession session = file.getSession();
		String dsn = file.getStore().getString("dsn"); //$NON-NLS-1$
		// Each chosen section is registered as a sub-module before the server is told. This
		// happens even when the send below fails.
		List<CSect> chosen = page.getCSects();
		// The reason text makes an existing sub-module reload with its own stored date, time and
		// data set.
		for (CSect csect : chosen)
			session.refreshFile(file.getPrefix() + csect.getMonitorName(), dsn, true, post, false, 0, 0,
					"CompositeSetupPage"); //$NON-NLS-1$
		// When this returns false the wizard stays open, so the user can change the choice and
		// finish again.
		return sendComposite(session, chosen);
	}

	/**
	 * Send the monitor request for the sections of the module: sign-on, init and the composite
	 * message, in a CICS session of its own.
	 */
	private boolean sendComposite(debugSession session, List<CSect> chosen)
	{
		CICSConnection connection = (CICSConnection) session.getConnection();
		try
		{
			// If the connection fails, the wizard stays open and nothing is sent.
			if (!connection.connect(true))
				return false;
			CVMI cvmi = new CVMI();
			// The order is fixed: sign-on, then init, then the composite request. All three go in
			// one CVMI.
			cvmi.addMessage(new SignonMessage(session.getServer()));
			cvmi.addMessage(new InitMessage(session));
			GetCompositeMessage composite = new GetCompositeMessage();
			composite.setProgram(file.getName());
			composite.getCSects().addAll(chosen);
			cvmi.addMessage(composite);
			CVMO cvmo = connection.processComposite(cvmi);
			// Any error or warning from the server is shown before its level decides the result.
			Connection.displayError(cvmo, Messages.CICSQueueBreakpoints_2);
			connection.terminateCICSSession();
			// Levels below 8 are warnings; the setup still stands.
			return cvmo.getErrorLevel() < 8;
		}
		catch (Exception e)
		{
			Logger.loggit(e);
		}
		return false;
	}
}
