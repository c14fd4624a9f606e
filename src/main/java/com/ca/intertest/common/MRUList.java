package com.ca.intertest.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * A most-recently-used list of names, kept in the instance preferences under "&lt;name&gt;.MRU"
 * (most recent first). It holds at most as many names as the preference "&lt;name&gt;.MAX_MRU".
 */
public class MRUList {

	private static final String SEPARATOR = "\n"; //$NON-NLS-1$

	private final String name;
	private final ScopedPreferenceStore store = new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.ca.intertest"); //$NON-NLS-1$
	private final ArrayList<String> names = new ArrayList<String>();

	public MRUList(String name) {
		this.name = name;
		String saved = store.getString(name + ".MRU"); //$NON-NLS-1$
		// An empty string splits into one empty name, so nothing is added when no list is saved.
		if (saved.length() > 0)
			names.addAll(Arrays.asList(saved.split(SEPARATOR)));
		// The list is cut to the current maximum on load, so lowering MAX_MRU drops the oldest
		// saved names. An unset maximum reads as 0 and empties the list.
		trim();
	}

	/**
	 * @return the names, most recent first (never null)
	 */
	public String[] GetNames() {
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Puts the name first, removing an earlier entry of it, and saves the list.
	 */
	public void add(String entry) {
		// The name is removed before it is inserted, so re-adding moves it to the front instead of
		// listing it twice.
		names.remove(entry);
		names.add(0, entry);
		save();
	}

	public void clear() {
		names.clear();
		save();
	}

	private void trim() {
		int max = store.getInt(name + ".MAX_MRU"); //$NON-NLS-1$
		while (names.size() > max)
			names.remove(names.size() - 1);
	}

	private void save() {
		// The list is cut before it is stored, so the saved text never holds more names than the
		// maximum.
		trim();
		store.setValue(name + ".MRU", String.join(SEPARATOR, names)); //$NON-NLS-1$
		try {
			store.save();
		} catch (IOException e) {
			Logger.loggit(e);
		}
	}
}
