/*
 * Checks ResourceProperty, a key-value store kept on an IProject. Each test gets an open project,
 * created if absent, and deletes it with its contents afterwards. One test shows that a new store
 * on the same project sees only saved values, including a removal made by setting null. The other
 * shows that setValue notifies listeners only on a real change, giving the old value, the new
 * value and the store as source.
 */
package com.ca.intertest.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs inside Eclipse: the store lives in the persistent properties of a workspace project.
 */
class ResourcePropertyTest {

	private IProject project;

	@BeforeEach
	void createProject() throws CoreException {
		// The name is fixed, so a project left over by an aborted run is reused instead of created
		// again.
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("ResourcePropertyTest"); //$NON-NLS-1$
		if (!project.exists())
			project.create(null);
		project.open(null);
	}

	@AfterEach
	void deleteProject() throws CoreException {
		// Forced deletion that also removes the contents on disk, so no saved property carries
		// over into the next test.
		project.delete(true, true, null);
	}

	@Test
	void savedValuesSurviveANewStoreOnTheProject() {
		ResourceProperty store = new ResourceProperty(project);
		store.setValue("uid", 42); //$NON-NLS-1$
		// int, boolean and String values are stored side by side, and a key may contain "/".
		store.setValue("PL/I", true); //$NON-NLS-1$
		store.setValue("userid", "USER1"); //$NON-NLS-1$ //$NON-NLS-2$
		store.save();
		store.setValue("userid", null); // removed, but not saved yet //$NON-NLS-1$

		// A new store reads what was saved, so the unsaved null for userid is not seen yet.
		ResourceProperty again = new ResourceProperty(project);
		assertEquals(42, again.getInt("uid")); //$NON-NLS-1$
		assertTrue(again.getBoolean("PL/I")); //$NON-NLS-1$
		assertEquals("USER1", again.getString("userid")); //$NON-NLS-1$ //$NON-NLS-2$

		// Saving again writes the removal, after which a new store finds no userid.
		store.save();
		assertNull(new ResourceProperty(project).getString("userid")); //$NON-NLS-1$
	}

	@Test
	void setValueFiresAChangeEventOnlyWhenTheValueChanges() {
		ResourceProperty store = new ResourceProperty(project);
		List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
		store.addPropertyChangeListener(events::add);

		// No value to "A" and "A" to "B" are changes; "B" again is none, so two events in all.
		store.setValue("com.ca.intertest.server", "A"); //$NON-NLS-1$ //$NON-NLS-2$
		store.setValue("com.ca.intertest.server", "B"); //$NON-NLS-1$ //$NON-NLS-2$
		store.setValue("com.ca.intertest.server", "B"); //$NON-NLS-1$ //$NON-NLS-2$

		assertEquals(2, events.size());
		PropertyChangeEvent last = events.get(1);
		assertEquals("com.ca.intertest.server", last.getProperty()); //$NON-NLS-1$
		assertEquals("A", last.getOldValue()); //$NON-NLS-1$
		assertEquals("B", last.getNewValue()); //$NON-NLS-1$
		assertEquals(store, last.getSource());
	}
}
