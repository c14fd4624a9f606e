package com.ca.intertest.common;

import org.eclipse.ui.IActionFilter;

/**
 * A node of the debug tree: wraps a session, a debug file or a marker, with its kind and parent.
 */
public class IT_TreeItem implements IActionFilter {

	private final Object obj;
	private final TreeType type;
	private final IT_TreeItem parent;

	/**
	 * @param obj the wrapped object (debugSession, debugFile, IMarker ...)
	 * @param type the kind of node
	 * @param parent the parent node, null for a session node
	 */
	public IT_TreeItem(Object obj, TreeType type, IT_TreeItem parent) {
		this.obj = obj;
		this.type = type;
		this.parent = parent;
	}

	public Object getObj() {
		return obj;
	}

	public TreeType getType() {
		return type;
	}

	public IT_TreeItem getParent() {
		return parent;
	}

	/**
	 * @return the topmost (session) node above this one, or this node itself
	 */
	public IT_TreeItem getRoot() {
		IT_TreeItem root = this;
		// Walks up to the node with no parent, which is the session node.
		while (root.parent != null)
			root = root.parent;
		return root;
	}

	/**
	 * The attribute "type" is compared with the node's kind (e.g. "SESSION"); any other attribute is
	 * answered by the wrapped object when it is an action filter itself.
	 */
	@Override
	public boolean testAttribute(Object target, String name, String value) {
		if ("type".equals(name)) //$NON-NLS-1$
			return type.name().equals(value);
		// The wrapped object is tested as its own target. Objects that are not filters answer
		// false.
		return obj instanceof IActionFilter && ((IActionFilter) obj).testAttribute(obj, name, value);
	}
}
