package com.ca.intertest.natures;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * The runtime of the project natures com.ca.intertest.natures.intertest, .cics and .batch. The
 * natures only mark a debug project and its type, so one class serves all three.
 */
public class IntertestNature implements IProjectNature {

	private IProject project;

	/**
	 * Adding or removing a nature changes no builders or project settings; the nature only marks
	 * the project.
	 */
	public void configure() throws CoreException {
	}

	public void deconfigure() throws CoreException {
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}
}
