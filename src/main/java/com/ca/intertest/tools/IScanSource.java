package com.ca.intertest.tools;

import java.util.List;

/**
 * A language-specific scanner for compile listings: where the source sits in a listing line,
 * the tokens of a source text, and the statement tree of a whole listing.
 */
public interface IScanSource
{
	/** The character offset in a listing line where the source text starts. */
	int getSourceOffset();

	/** The width of the source text in a listing line. */
	int getSourceLength();

	/** The source text of a listing line (empty when the line is shorter than the offset). */
	String getSourceSegment(String line);

	/** The names (words containing a letter, outside literals) in a piece of source text, in order. */
	List<String> getStringTokens(String stmt);

	/**
	 * Scans a listing: lines.get(0) is listing line 1. Returns the root of the statement tree.
	 */
	Statement scan(List<String> lines);
}
