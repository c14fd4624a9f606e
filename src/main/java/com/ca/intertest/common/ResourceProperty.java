package com.ca.intertest.common;

import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.debugSession;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * The persistent key/value store of a project or file, kept in the resource's persistent
 * properties (qualifier "com.ca.intertest"). Values are read when the store is created; setValue
 * changes the store and tells the listeners, save() writes the changed keys to the resource.
 */
public class ResourceProperty {

	private static final String QUALIFIER = "com.ca.intertest"; //$NON-NLS-1$

	private final IResource resource;
	private final HashMap<String, String> values = new HashMap<String, String>();
	private final HashSet<String> changed = new HashSet<String>();
	private final ListenerList<IPropertyChangeListener> listeners = new ListenerList<IPropertyChangeListener>();

	public ResourceProperty(IResource resource) {
		this.resource = resource;
		try {
			for (Map.Entry<QualifiedName, String> entry : resource.getPersistentProperties().entrySet()) {
				// Only keys with this qualifier are kept, under their local names.
				if (QUALIFIER.equals(entry.getKey().getQualifier()))
					values.put(entry.getKey().getLocalName(), entry.getValue());
			}
		} catch (CoreException e) {
			// On failure the store starts with whatever was read before the error.
			Logger.loggit(e);
		}
	}

	/**
	 * @return the store of the project's debug session, so that its listeners see the changes, or a
	 *         new store when the project has no session
	 */
	public static ResourceProperty getStore(IProject project) {
		debugSession session = Debug.getInstance().getSession(project);
		// A new store is not shared, so other holders do not see its listeners or its unsaved
		// changes.
		return session != null ? session.getStore() : new ResourceProperty(project);
	}

	IResource getResource() {
		return resource;
	}

	/** @return the value, or null when the key is not set */
	public String getString(String key) {
		return values.get(key);
	}

	public boolean getBoolean(String key) {
		// Unset, or any text but "true" in any case, gives false.
		return Boolean.parseBoolean(values.get(key));
	}

	/** @return the value, 0 when the key is not set */
	public int getInt(String key) {
		String value = values.get(key);
		// Surrounding blanks are ignored. Non-numeric text throws NumberFormatException.
		return value == null ? 0 : Integer.parseInt(value.trim());
	}

	/** @return a copy of every key and value */
	public HashMap<String, String> getAttributes() {
		return new HashMap<String, String>(values);
	}

	/**
	 * Sets (null removes) the value; a change fires PropertyChangeEvent(this, key, old, new).
	 */
	public void setValue(String key, String value) {
		// The old value comes from put or remove, so the comparison below sees the actual change.
		String old = value == null ? values.remove(key) : values.put(key, value);
		// Setting the same value, or removing an unset key, fires no event and leaves nothing to
		// save.
		if (!Objects.equals(old, value)) {
			// Removed keys are marked as well. save() then writes null for them, which removes the
			// persistent property.
			changed.add(key);
			PropertyChangeEvent event = new PropertyChangeEvent(this, key, old, value);
			for (IPropertyChangeListener listener : listeners)
				listener.propertyChange(event);
		}
	}

	public void setValue(String key, int value) {
		setValue(key, Integer.toString(value));
	}

	public void setValue(String key, boolean value) {
		setValue(key, Boolean.toString(value));
	}

	/** Writes the changed keys to the resource; a failure is logged. */
	public void save() {
		try {
			for (String key : changed)
				resource.setPersistentProperty(new QualifiedName(QUALIFIER, key), values.get(key));
			// The marks are cleared only when every key was written. After a failure every changed
			// key is written again on the next save.
			changed.clear();
		} catch (CoreException e) {
			Logger.loggit(e);
		}
	}

	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		listeners.add(listener);
	}
}
