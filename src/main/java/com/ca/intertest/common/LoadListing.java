package com.ca.intertest.common;

import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.server.FileConnection;
import com.ca.intertest.tools.CVMO;
import com.ca.intertest.tools.DebugMessage;
import com.ca.intertest.tools.FileReceiveMessage;
import com.ca.intertest.tools.HexUtil;
import com.ca.intertest.tools.ITException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Loads the listing of a member from the host and writes it into the session's project as
 * &lt;member&gt;.intertest, a zip whose entry "listing" holds the listing text; the session then
 * registers the file. The file's store gets the member's attributes, "dsn", "gt_m_jul",
 * "gt_m_tim", "monitor" and "statement_trace".
 */
public class LoadListing {

	/** the zip entry that holds the listing text */
	static final String ENTRY = "listing"; //$NON-NLS-1$

	private final FileConnection connection;
	private final Member member;
	private final debugSession session;
	private final String reason;
	private int result = 0;

	/**
	 * @param reason why the listing is loaded (e.g. the text of the break that needs it), shown in
	 *            the placeholder when the load fails; may be null
	 */
	public LoadListing(FileConnection connection, Member member, debugSession session, String reason) {
		this.connection = connection;
		this.member = member;
		this.session = session;
		this.reason = reason;
	}

	/**
	 * Gets the member and writes its listing file.
	 *
	 * @throws ITException when the host sends no listing (the text is its error message)
	 */
	public void run() throws Exception {
		// A reply may hold several messages; only the first streamed file is written.
		CVMO cvmo = connection.getfile(member);
		for (DebugMessage message : cvmo.getMessages()) {
			if (message instanceof FileReceiveMessage && ((FileReceiveMessage) message).isStream()) {
				result = write(session, member, ((FileReceiveMessage) message).getInputstream().readAllBytes());
				return;
			}
		}
		// With no streamed file, the host's message is used when it set an error level, else a
		// generic one.
		throw new ITException(cvmo.getErrorLevel() != 0 ? cvmo.getErrorMessage() : Messages.Connection_8);
	}

	/**
	 * After a failed load, writes a placeholder listing with the error (and the reason) when the
	 * project has no listing file for the member yet; an existing listing is kept.
	 */
	public void buildDummy(Exception e, Member member) {
		Logger.loggit(e);
		// An existing listing is kept, so a failed reload never replaces it with a placeholder.
		if (!getFile(session, member).exists()) {
			String text = HexUtil.getErrorText(e);
			if (reason != null)
				text += IConstants.LINEFEED + reason;
			DummyListing dummy = new DummyListing(member, session, text);
			dummy.build();
			// The result stays 0 when a listing exists or the placeholder could not be written.
			result = dummy.getResult();
		}
	}

	/**
	 * @return 0 when nothing was written, 1 when an existing listing file was reloaded (its markers
	 *         kept), 2 when the listing file was created (or overwritten as a new one)
	 */
	public int getResult() {
		return result;
	}

	static IFile getFile(debugSession session, Member member) {
		// For example, member PROGA gives PROGA.intertest at the project root.
		return ((IProject) session.getResource()).getFile(member.getName() + ".intertest"); //$NON-NLS-1$
	}

	/**
	 * Writes the listing file of the member and its store in one workspace operation, so the file
	 * is complete when the session hears of it, then registers it in the session. An existing file
	 * gets the new contents; with overwrite its markers are deleted.
	 *
	 * @return 1 when an existing file was reloaded with its markers, else 2
	 */
	static int write(debugSession session, final Member member, byte[] listing) throws Exception {
		final IFile file = getFile(session, member);
		// Read before writing: both the branch and the return value depend on the earlier state.
		final boolean exists = file.exists();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the zip finishes the entry and its directory before the bytes are taken.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(ENTRY));
			zip.write(listing);
		}
		final ByteArrayInputStream contents = new ByteArrayInputStream(bytes.toByteArray());
		// A file the session already knows keeps its store; otherwise a new store is made for the
		// file.
		final debugFile registered = session.getFile(file);
		IWorkspaceRunnable operation = new IWorkspaceRunnable() {
			@Override
			public void run(IProgressMonitor monitor) throws CoreException {
				if (exists) {
					file.setContents(contents, IResource.FORCE, monitor);
					// Without overwrite, the markers are kept, and the result 1 tells the caller
					// so.
					if (member.isOverwrite())
						file.deleteMarkers(null, true, IResource.DEPTH_ZERO);
				} else {
					file.create(contents, IResource.FORCE, monitor);
				}
				ResourceProperty store = registered != null ? registered.getStore() : new ResourceProperty(file);
				for (Map.Entry<String, String> attribute : member.getAttributes().entrySet())
					store.setValue(attribute.getKey(), attribute.getValue());
				store.setValue("dsn", member.getDsn()); //$NON-NLS-1$
				// A selected date or time wins over the member's own; 0 means none was selected.
				store.setValue("gt_m_jul", member.getSelectedDate() != 0 ? member.getSelectedDate() : member.getDate()); //$NON-NLS-1$
				store.setValue("gt_m_tim", member.getSelectedTime() != 0 ? member.getSelectedTime() : member.getTime()); //$NON-NLS-1$
				store.setValue("monitor", member.isMonitor()); //$NON-NLS-1$
				store.setValue("statement_trace", member.isStatementTrace()); //$NON-NLS-1$
				store.save();
			}
		};
		// The project is the scheduling rule, and the contents and the store are written as one
		// workspace change.
		ResourcesPlugin.getWorkspace().run(operation, session.getResource(), 0, null);
		// Registered only after the operation, so the session sees the finished file and store.
		session.addDebugfile(file);
		// 1 means reloaded with the markers kept; 2 means created, or replaced with the markers
		// deleted.
		return exists && !member.isOverwrite() ? 1 : 2;
	}
}
