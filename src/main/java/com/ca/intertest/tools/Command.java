package com.ca.intertest.tools;

/**
 * The file-server HTTP commands; the constant name is the command sent.
 */
public enum Command
{
	/**
	 * The constant's name is the command text, so renaming a constant changes what is sent.
	 */
	getfile,
	putfile,
	passthru
}
