package com.ca.intertest.common;

/**
 * The kind of a node of the debug tree.
 */
public enum TreeType {
	/** a debug session (project) */
	SESSION,
	/** a debug file: program, terminal or transaction */
	FILE,
	/** a breakpoint or monitor marker */
	MARKER;
}
