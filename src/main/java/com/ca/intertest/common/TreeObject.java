package com.ca.intertest.common;

import com.ca.intertest.tools.ITException;
import com.ca.intertest.tools.MFAddress;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A node of a listing's outline (programs, statements, data items) or of a data view. Built from
 * an XML element, the element's attributes become the node's attributes and its child elements
 * the node's children. The name is the attribute "name" (else the element's tag) and the type is
 * the attribute "type" (1 = variable, 0 when absent).
 */
public class TreeObject implements Cloneable {

	private static final int REGISTERS = 16;

	/** the storage the node's value is read from; shared by the items of one structure */
	public ByteBuffer backingdata = null;
	/** the host address of the node's storage */
	protected MFAddress address = null;

	private String name;
	private int type;
	private TreeObject parent = null;
	private HashMap<String, String> attributes = new HashMap<String, String>();
	private ArrayList<TreeObject> children = new ArrayList<TreeObject>();

	public TreeObject(Element element) throws ITException {
		NamedNodeMap map = element.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			Node node = map.item(i);
			attributes.put(node.getNodeName(), node.getNodeValue());
		}
		// Without a "name" attribute the node is named by its tag.
		name = element.hasAttribute("name") ? element.getAttribute("name") : element.getTagName(); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			// An absent or blank type gives 0. Non-numeric text becomes an ITException.
			type = intAttribute("type"); //$NON-NLS-1$
		} catch (NumberFormatException e) {
			throw new ITException(e);
		}
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element)
				addChild(new TreeObject((Element) node));
		}
	}

	public TreeObject(String name, String type) {
		this.name = name;
		// Non-numeric type text throws NumberFormatException.
		this.type = Integer.parseInt(type);
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	/**
	 * @return the attribute's text, or null if the node has no such attribute
	 */
	public String getAttribute(String key) {
		return attributes.get(key);
	}

	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public TreeObject getParent() {
		return parent;
	}

	public TreeObject[] getChildren() {
		return children.toArray(new TreeObject[children.size()]);
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	public void addChild(TreeObject child) {
		children.add(child);
		// The child is not removed from a previous parent's list; only its parent link moves.
		child.parent = this;
	}

	public MFAddress getAddress() {
		return address;
	}

	public void setAddress(MFAddress address) {
		this.address = address;
	}

	/**
	 * @return the data keyword of the node (for example "REGS"), or null
	 */
	public String getKeyword() {
		return getAttribute("keyword"); //$NON-NLS-1$
	}

	/**
	 * The structure offset at which the backing data starts: that of the topmost ancestor sharing
	 * this node's backing data.
	 */
	public int getBackingdataOffset() {
		TreeObject owner = this;
		// Buffers are compared by reference, so the walk stops at the first ancestor holding a
		// different buffer.
		while (owner.parent != null && owner.parent.backingdata == backingdata)
			owner = owner.parent;
		return owner.intAttribute("structureoffset"); //$NON-NLS-1$
	}

	/**
	 * Register data in batch arrives with its 16 registers last to first; this returns a new buffer
	 * with the register slots of the given data in the opposite order (so it also converts back).
	 */
	public ByteBuffer restoreBackingdata(ByteBuffer data) {
		// 64 bytes give 4 bytes per register. Bytes past a multiple of 16 are dropped.
		int size = data.remaining() / REGISTERS;
		ByteBuffer restored = ByteBuffer.allocate(size * REGISTERS);
		for (int slot = REGISTERS - 1; slot >= 0; slot--) {
			// Duplicates leave the position and limit of the given buffer unchanged.
			ByteBuffer register = data.duplicate();
			register.position(data.position() + slot * size);
			register.limit(register.position() + size);
			restored.put(register);
		}
		// The flip lets the result be read from position 0.
		restored.flip();
		return restored;
	}

	/**
	 * The clone has its own attributes and child list; the children themselves are shared.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		TreeObject copy = (TreeObject) super.clone();
		copy.attributes = new HashMap<String, String>(attributes);
		// The shared children still name the original as their parent.
		copy.children = new ArrayList<TreeObject>(children);
		return copy;
	}

	/**
	 * @return the offset of the node's value within its backing data
	 */
	protected int getOffset() {
		// A record at structure offset 100 whose item sits at 108 in the same buffer gives 8.
		return intAttribute("structureoffset") - getBackingdataOffset(); //$NON-NLS-1$
	}

	private int intAttribute(String key) {
		String value = getAttribute(key);
		// Absent or blank gives 0. Other non-numeric text throws NumberFormatException.
		return (value == null || value.trim().length() == 0) ? 0 : Integer.parseInt(value.trim());
	}
}
