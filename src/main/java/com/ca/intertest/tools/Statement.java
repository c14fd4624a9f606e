package com.ca.intertest.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a listing's statement tree, built by an {@link IScanSource}. The root is a NOOP node
 * without a line; its children are the division headers, which hold sections, paragraphs, data
 * entries and statements (see scanCOBOL for the exact shape). Lines are 1-based listing lines.
 */
public class Statement
{
	/** An empty tree. */
	public static final Statement nullStatement = new Statement(StatementType.NOOP, 0, 0, null);

	private final StatementType type;
	private final int line;
	private final int statement;
	private final String name;
	private int lastLine;
	private int level;
	private Statement parent;
	private final List<Statement> children = new ArrayList<Statement>();

	Statement(StatementType type, int line, int statement, String name) {
		this.type = type;
		this.line = line;
		// lastLine starts at the start line, so a node covers only its own line until the scanner
		// extends it.
		this.lastLine = line;
		this.statement = statement;
		this.name = name;
	}

	public StatementType getType() {
		return type;
	}

	/** The listing line the statement starts on (0 for the root). */
	public int getLine() {
		return line;
	}

	/** The last listing line the statement covers. */
	public int getLastLine() {
		return lastLine;
	}

	/** The statement number (the compiler LineID of the first line). */
	public int getStatement() {
		return statement;
	}

	/** The verb (upper case), label name, data name or header text, as the scanner names it. */
	public String getName() {
		return name;
	}

	/** The level number of a data entry (VARIABLE), else 0. */
	public int getLevel() {
		return level;
	}

	public Statement getParent() {
		return parent;
	}

	public List<Statement> getChildren() {
		return children;
	}

	/**
	 * The statement covering line, or null: the first one (in listing order) that starts on the
	 * line, else the first one whose lines include it.
	 */
	public Statement hasLinenumber(int line) {
		// A statement that starts on the line takes precedence over an earlier one whose range
		// still reaches it.
		Statement found = find(line, true);
		return found != null ? found : find(line, false);
	}

	private Statement find(int line, boolean starting) {
		if (this.line > 0 && (starting ? line == this.line : line >= this.line && line <= lastLine))
			return this;
		for (Statement child : children) {
			Statement found = child.find(line, starting);
			if (found != null)
				return found;
		}
		return null;
	}

	void add(Statement child) {
		// The parent link is set here, and children keep the order they were added in, which is
		// listing order.
		child.parent = this;
		children.add(child);
	}

	void setLastLine(int lastLine) {
		this.lastLine = lastLine;
	}

	void setLevel(int level) {
		this.level = level;
	}
}
