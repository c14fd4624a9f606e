package com.ca.intertest.common;

import com.ca.intertest.debug.BreakpointMarker;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.tools.FileType;
import com.ca.intertest.tools.ITException;

import java.io.Serializable;
import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;

/**
 * The breakpoint and monitor settings of a session as a tree, kept so they can be cleared on the
 * host later: the SESSION node holds the session's own settings and one PROGRAM node per
 * monitored file (named by its program), which holds that file's settings. A SETTING node is
 * named by its marker type and holds the host breakpoint id and the file type.
 */
public class Snapshot implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum SnapshotType {
		SESSION, PROGRAM, SETTING
	}

	private final SnapshotType snapshottype;
	private final String name;
	/**
	 * 0 for SESSION and PROGRAM nodes.
	 */
	private final long id;
	private final FileType filetype;
	private final Snapshot parent;
	private final ArrayList<Snapshot> children = new ArrayList<Snapshot>();

	/**
	 * @throws ITException when the type of a breakpoint marker cannot be read
	 */
	public Snapshot(debugSession session) throws ITException {
		// The session's own markers are recorded with the PROGID file type.
		this(null, SnapshotType.SESSION, session.getName(), 0, FileType.PROGID);
		addSettings(session.getBreakpointmarkers(), FileType.PROGID);
		for (debugFile file : session.getMonitored(true)) {
			// The constructor links the new node to this one, so no reference needs to be kept
			// here.
			Snapshot program = new Snapshot(this, SnapshotType.PROGRAM, decorator.getShortName(file.getResource()), 0,
					file.getFiletype());
			program.addSettings(file.getBreakpointmarkers(), file.getFiletype());
		}
	}

	private Snapshot(Snapshot parent, SnapshotType snapshottype, String name, long id, FileType filetype) {
		this.parent = parent;
		this.snapshottype = snapshottype;
		this.name = name;
		this.id = id;
		this.filetype = filetype;
		// Creating a node is enough to place it in the tree. Children keep their creation order.
		if (parent != null)
			parent.children.add(this);
	}

	private void addSettings(BreakpointMarker[] markers, FileType type) throws ITException {
		try {
			// A CoreException stops the loop. The settings already added stay in the tree.
			for (BreakpointMarker marker : markers)
				new Snapshot(this, SnapshotType.SETTING, marker.getType(), marker.getBreakpointID(), type);
		} catch (CoreException e) {
			throw new ITException(e);
		}
	}

	public SnapshotType getSnapshottype() {
		return snapshottype;
	}

	/** @return the session name, the program name or the marker type */
	public String getName() {
		return name;
	}

	/** @return the host breakpoint id of a setting (0 = none) */
	public long getID() {
		return id;
	}

	public FileType getFiletype() {
		return filetype;
	}

	/** @return the parent node, null for the session */
	public Snapshot getParent() {
		return parent;
	}

	public Snapshot[] getChildren() {
		return children.toArray(new Snapshot[children.size()]);
	}
}
