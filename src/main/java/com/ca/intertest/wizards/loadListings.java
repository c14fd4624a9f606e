package com.ca.intertest.wizards;

import com.ca.intertest.common.LoadListing;
import com.ca.intertest.common.Member;
import com.ca.intertest.common.Messages;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.server.FileConnection;
import com.ca.intertest.server.FileServer;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.widgets.Display;

/**
 * Loads the listings of the checked members into the project of the session, as
 * <member>.intertest files, on a worker thread; the session registers them. A listing that is
 * already in the project is replaced only with override. Each member is unchecked in the table
 * once it is done, so after a failure or a cancel the table shows what is left.
 */
public class loadListings implements IRunnableWithProgress
{
	static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";

	private final Object[] files;
	private final debugSession session;
	private final boolean override;
	private final boolean monitorAll;
	private final CheckboxTableViewer viewer;
	private final FileServer server;

	public loadListings(Object[] files, debugSession session, boolean override, boolean monitorAll,
			CheckboxTableViewer viewer, FileServer server)
	{
		this.files = files;
		this.session = session;
		this.override = override;
		this.monitorAll = monitorAll;
		this.viewer = viewer;
		this.server = server;
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
	{
		// One work unit per member; with no files the loop is skipped and the task just ends.
		monitor.beginTask(Messages.ImportListingPage_7, files.length);
		// One connection serves all the loads of this run.
		FileConnection connection = new FileConnection(server);
		try
		{
			for (Object element : files)
			{
				// Cancel is checked only between members; a load in progress runs to its end.
				if (monitor.isCanceled())
					throw new InterruptedException();
				// Every element must be a Member; any other element ends the run wrapped in
				// InvocationTargetException.
				final Member member = (Member) element;
				monitor.subTask(member.getName());
				// Without override, a member whose <name>.intertest already exists is skipped but
				// is still unchecked and counted.
				if (override || !session.getResource().getProject().getFile(member.getName() + ".intertest").exists()) //$NON-NLS-1$
				{
					member.setOverwrite(override);
					member.setMonitor(monitorAll);
					// The loader writes the monitor flag of the member into the new file's store.
					new LoadListing(connection, member, session, null).run();
				}
				// The table belongs to the UI thread. syncExec waits, so the table always matches
				// the members already handled.
				Display.getDefault().syncExec(() -> viewer.setChecked(member, false));
				monitor.worked(1);
			}
		}
		catch (InterruptedException e)
		{
			// Rethrown as is, so a cancel is not turned into a failure by the catch below.
			throw e;
		}
		catch (Exception e)
		{
			throw new InvocationTargetException(e);
		}
		finally
		{
			monitor.done();
		}
	}
}
