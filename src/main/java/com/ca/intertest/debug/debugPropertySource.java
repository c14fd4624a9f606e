/*
 * Supplies the Properties view with six read-only rows for a debug session or one of its files.
 * Each row id is matched by equals in getPropertyValue; the name comes from the item itself and
 * every other row from the item's session. Setting and resetting do nothing, and isPropertySet
 * always answers false, so the view offers no edits.
 */
package com.ca.intertest.debug;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * The Properties view page of a debug session (or of one of its files): read-only name, session
 * type, server, host version and debugging state.
 */
public class debugPropertySource implements IPropertySource {
	static final String cacopyright = "Copyright \u00a9 2017 Example Corp"; //$NON-NLS-1$

	/**
	 * Each id is shared by its descriptor and its branch in getPropertyValue, so a new row needs
	 * both or it shows null.
	 */
	private static final String NAME = "name"; //$NON-NLS-1$
	private static final String TYPE = "type"; //$NON-NLS-1$
	private static final String SERVER = "server"; //$NON-NLS-1$
	private static final String VERSION = "version"; //$NON-NLS-1$
	private static final String DEBUGGING = "debugging"; //$NON-NLS-1$
	private static final String BREAK = "break"; //$NON-NLS-1$

	/**
	 * Plain PropertyDescriptors create no cell editor, which keeps every row read-only; the one
	 * static array is shared by all instances.
	 */
	private static final IPropertyDescriptor[] DESCRIPTORS = { new PropertyDescriptor(NAME, "Name"), //$NON-NLS-1$
			new PropertyDescriptor(TYPE, "Type"), //$NON-NLS-1$
			new PropertyDescriptor(SERVER, "Server"), //$NON-NLS-1$
			new PropertyDescriptor(VERSION, "Version"), //$NON-NLS-1$
			new PropertyDescriptor(DEBUGGING, "Debugging"), //$NON-NLS-1$
			new PropertyDescriptor(BREAK, "Break") }; //$NON-NLS-1$

	private final IDebug item;

	public debugPropertySource(IDebug item) {
		this.item = item;
	}

	@Override
	public Object getEditableValue() {
		return item;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		return DESCRIPTORS;
	}

	@Override
	public Object getPropertyValue(Object id) {
		// The session is fetched before the id is matched, so it is fetched even for the name row.
		final debugSession session = item.getSession();
		if (NAME.equals(id)) {
			return item.getTitle();
		}
		if (TYPE.equals(id)) {
			return session.getType();
		}
		if (SERVER.equals(id)) {
			// A session without a server shows an empty string instead of null.
			return session.getServer() == null ? "" : session.getServer().getName(); //$NON-NLS-1$
		}
		if (VERSION.equals(id)) {
			return session.getVersion();
		}
		if (DEBUGGING.equals(id)) {
			// The flag is shown as the text "true" or "false".
			return Boolean.toString(session.isDebugging());
		}
		if (BREAK.equals(id)) {
			return session.getBreakText();
		}
		// Any id not in DESCRIPTORS gets null.
		return null;
	}

	@Override
	public boolean isPropertySet(Object id) {
		return false;
	}

	@Override
	public void resetPropertyValue(Object id) {
	}

	@Override
	public void setPropertyValue(Object id, Object value) {
	}
}
