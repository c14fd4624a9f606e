package com.ca.intertest.attributes;

import com.ca.intertest.common.ResourceProperty;
import com.ca.intertest.common.TreeObject;
import com.ca.intertest.tools.CalendarAttribute;
import com.ca.intertest.tools.IAttribute;

import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * The registry of typed attributes. Each attribute name has a type (text, integer or boolean, by
 * default text; "time" is a date/time); the raw text is read from an XML element, an outline node
 * or a resource store and converted to that type. A missing or empty value gives the default: 0,
 * false or "".
 */
public class Attribute implements IAttribute {

	private enum Type {
		STRING, INTEGER, BOOLEAN
	}

	private static final HashMap<String, Type> TYPES = new HashMap<String, Type>();
	static {
		// Names listed in neither table are text, except the dimension bounds.
		for (String name : new String[] { "length", "structureoffset", "level", "gt_fsiz", "linenumber", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"statement_sub_number", "statementnumber", "gt_m_jul", "gt_m_tim", "gt_m_lang" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			TYPES.put(name, Type.INTEGER);
		for (String name : new String[] { "wide_regs", "afloat", "step_after", "default_statement_trace", "gt_m_xa" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			TYPES.put(name, Type.BOOLEAN);
	}

	/** the dimension bounds gt_dmax1, gt_dmax2 ... are integers */
	private static final String DIMENSION_PREFIX = "gt_dmax"; //$NON-NLS-1$

	private final Type type;
	private final String defaultValue;

	private Attribute(Type type, String defaultValue) {
		this.type = type;
		this.defaultValue = defaultValue;
	}

	private static Type getType(String name) {
		Type type = TYPES.get(name);
		if (type == null)
			type = name.startsWith(DIMENSION_PREFIX) ? Type.INTEGER : Type.STRING;
		return type;
	}

	/**
	 * @return the typed attribute of the name with the given default raw value; a
	 *         {@link CalendarAttribute} for "time"
	 */
	public static IAttribute getInstance(String name, String defaultValue) {
		// "time" is checked before the type table, so it never becomes a plain attribute.
		if (name.equals("time")) //$NON-NLS-1$
			return new CalendarAttribute(defaultValue);
		return new Attribute(getType(name), defaultValue);
	}

	/** The XML attribute of the element, converted (an absent one reads as empty). */
	public static Object getValue(String name, Element element) {
		return getInstance(name, "").setValue(element.getAttribute(name)); //$NON-NLS-1$
	}

	public static Object getValue(String name, TreeObject treeobject) {
		return getInstance(name, "").setValue(treeobject.getAttribute(name)); //$NON-NLS-1$
	}

	public static Object getValue(String name, ResourceProperty store) {
		return getInstance(name, "").setValue(store.getString(name)); //$NON-NLS-1$
	}

	/**
	 * @return the raw value (the default when it is null or empty) as an Integer, a Boolean ("1" or
	 *         "true") or a String
	 */
	@Override
	public Object setValue(String rawValue) {
		// Only null or empty falls back to the default; a blank value is kept and trimmed below.
		String value = (rawValue == null || rawValue.length() == 0) ? defaultValue : rawValue;
		switch (type) {
		case INTEGER:
			value = value.trim();
			// A blank integer reads as 0. Text that is not a number throws NumberFormatException.
			return value.length() == 0 ? Integer.valueOf(0) : Integer.valueOf(value);
		case BOOLEAN:
			value = value.trim();
			// "1" and "true" in any case are true; anything else, "0" included, is false.
			return Boolean.valueOf(value.equals("1") || Boolean.parseBoolean(value)); //$NON-NLS-1$
		default:
			return value;
		}
	}

	@Override
	public String toString(String rawValue) {
		// For example, " 12" on an integer attribute gives "12".
		return String.valueOf(setValue(rawValue));
	}
}
