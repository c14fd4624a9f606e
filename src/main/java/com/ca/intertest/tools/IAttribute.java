package com.ca.intertest.tools;

/**
 * A typed attribute: converts the raw text of an attribute.
 */
public interface IAttribute
{
	/** The raw value formatted for display. */
	String toString(String rawValue);

	/** Parses the raw value and returns it as the attribute's type. */
	Object setValue(String rawValue);
}
