package com.ca.intertest.common;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * Display names of sessions and listing files.
 */
public class decorator {

	/**
	 * @return the program name of a listing file: its name without the extension (".intertest")
	 */
	public static String getShortName(IResource resource) {
		// Only the last extension is removed: "PROG.intertest" gives "PROG".
		return resource.getFullPath().removeFileExtension().lastSegment();
	}

	/**
	 * @return the name of the resource (the project) the store belongs to
	 */
	public static String getShortName(ResourceProperty store) {
		// The name of the resource the store was built for.
		return store.getResource().getName();
	}

	/**
	 * @return the text followed by the project name and, when the store has one, its project type
	 *         in brackets; a CICS project adds its applid, e.g. "TEST [CICS CICSA]"
	 */
	public String decorateText(String text, IProject project, ResourceProperty store) {
		// The name follows the text directly, so the caller supplies any separator.
		StringBuilder title = new StringBuilder(text).append(project.getName());
		String type = store.getString("PROJECT_TYPE"); //$NON-NLS-1$
		if (type != null && type.length() > 0) {
			title.append(" [").append(type); //$NON-NLS-1$
			String applid = store.getString("com.ca.intertest.applid"); //$NON-NLS-1$
			// The applid is added only for CICS, and only when it is set and not empty.
			if (type.equals("CICS") && applid != null && applid.length() > 0) //$NON-NLS-1$
				title.append(' ').append(applid);
			title.append(']');
		}
		return title.toString();
	}
}
