package com.ca.intertest.tools;

/**
 * The kind of debug item: a program, a terminal id or a transaction id.
 */
public enum FileType
{
	/**
	 * Messages encode this value by its name, so renaming a constant changes the wire form.
	 */
	PROGID,
	TERMID,
	TRANID
}
