package com.ca.intertest.tools;

/**
 * The kind of a listing statement.
 */
public enum StatementType
{
	/** An executable statement, a valid breakpoint location. */
	VERB,
	/** A paragraph or section name. */
	LABEL,
	/** A data description entry. */
	VARIABLE,
	/** A statement that generates no code (headers, CONTINUE, ELSE, WHEN, END-xxx, COPY...). */
	NOOP
}
