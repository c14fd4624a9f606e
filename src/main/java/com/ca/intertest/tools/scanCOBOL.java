package com.ca.intertest.tools;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Scanner for COBOL compile listings.
 *
 * <p><b>Listing format.</b> Offsets are 0-based character positions in a listing line. A listing
 * line is a <i>source line</i> when characters 0-1 are blanks, characters 2-7 are six digits and
 * character 8 is whitespace or the end of the line. Every other line (page headers, the column
 * scale, diagnostics, maps, cross references, blank lines) is skipped. A source line holds:
 * <pre>
 *   0-1    blanks
 *   2-7    LineID: the compiler's source line number, six digits, zero-filled. It is the
 *          statement number of whatever starts on the line.
 *   8-16   blanks, PL (copy nesting level, 10-11) and SL (copy library, 13-14); ignored
 *   17-96  the 80-column source image: 17-22 sequence area (columns 1-6), 23 indicator (column 7),
 *          24-27 area A (columns 8-11), 28-88 area B (columns 12-72), 89-96 columns 73-80
 *   97-    anything (e.g. cross references); ignored
 * </pre>
 * Example (the first line is the column scale, which is skipped):
 * <pre>
 *   LineID  PL SL  ----+-*A-1-B--+----2----+----3----+----4----+----5----+----6----+----7-|--+----8
 *   000012                PROCEDURE DIVISION.
 *   000013                MAIN-PARA.
 *   000014                    MOVE 1 TO WS-COUNT
 * </pre>
 * The source area ({@link #getSourceOffset()}, {@link #getSourceLength()}) is columns 8-72, i.e.
 * offsets 24-88. Lines with '*', '/', 'D' or 'd' in the indicator (offset 23) are comments.
 * A '-' continuation line is scanned like any other line.
 *
 * <p><b>Statement tree.</b> The root (NOOP, line 0) holds one NOOP node per "xxx DIVISION" header
 * (named e.g. "PROCEDURE DIVISION"). In the DATA DIVISION, "xxx SECTION" headers are NOOP nodes of
 * the division, FD/SD/RD/CD entries NOOP nodes of their section; data description entries are
 * VARIABLE nodes (name = data name as written, or FILLER; level = level number) nested by level
 * under the FD or section: 01/77 under it, 02-49 under the nearest open entry of a lower level,
 * 88 under the entry before it, 66 under the current 01. In the PROCEDURE DIVISION, a word in
 * area A (columns 8-11) that is not a verb and is followed by "SECTION" is a section LABEL (child
 * of the division); one followed by a period is a paragraph LABEL (child of the current section,
 * or of the division). Each verb starts a VERB node (name = verb in upper case) under the current
 * paragraph, section or division; EXEC ... END-EXEC is one VERB named EXEC. CONTINUE, ELSE, WHEN,
 * END-xxx scope terminators, COPY, REPLACE, USE, DECLARATIVES and END PROGRAM/DECLARATIVES are
 * NOOP nodes. The IDENTIFICATION and ENVIRONMENT divisions hold no statements. A statement covers
 * its lines up to its last token (a closing period included); the next verb, label or entry ends
 * it. Literals, pictures and comments never start statements.
 */
public class scanCOBOL implements IScanSource
{
	/** Offset of column 1 of the source image in a listing line. */
	private static final int SOURCE_COLUMN1 = 17;
	/** Offset of the indicator (column 7). */
	private static final int INDICATOR = SOURCE_COLUMN1 + 6;
	/** Offset of area A (column 8), where the source area starts. */
	private static final int SOURCE_OFFSET = SOURCE_COLUMN1 + 7;
	/** Width of the source area, columns 8-72. */
	private static final int SOURCE_LENGTH = 65;

	/**
	 * In the PROCEDURE DIVISION each of these words starts a VERB node, and a word from this set
	 * in area A is never taken as a label. NEXT counts only when followed by SENTENCE.
	 */
	private static final Set<String> VERBS = new HashSet<String>(Arrays.asList(
			"ACCEPT", "ADD", "ALLOCATE", "ALTER", "CALL", "CANCEL", "CLOSE", "COMPUTE", "DELETE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			"DISPLAY", "DIVIDE", "ENTRY", "EVALUATE", "EXIT", "FREE", "GO", "GOBACK", "IF", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			"INITIALIZE", "INSPECT", "INVOKE", "JSON", "MERGE", "MOVE", "MULTIPLY", "NEXT", "OPEN", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			"PERFORM", "READ", "RELEASE", "RETURN", "REWRITE", "SEARCH", "SET", "SORT", "START", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			"STOP", "STRING", "SUBTRACT", "UNSTRING", "WRITE", "XML")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	/**
	 * These generate no code but still start a node, so they end the statement before them.
	 */
	private static final Set<String> NOOPS = new HashSet<String>(Arrays.asList(
			"CONTINUE", "ELSE", "WHEN")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/** Clauses that may directly follow a level number when the data name is left out. */
	private static final Set<String> CLAUSES = new HashSet<String>(Arrays.asList(
			"PIC", "PICTURE", "USAGE", "VALUE", "VALUES", "OCCURS", "REDEFINES", "RENAMES", "IS", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			"COMP", "COMP-1", "COMP-2", "COMP-3", "COMP-4", "COMP-5", "COMPUTATIONAL", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			"COMPUTATIONAL-1", "COMPUTATIONAL-2", "COMPUTATIONAL-3", "COMPUTATIONAL-4", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"COMPUTATIONAL-5", "BINARY", "PACKED-DECIMAL", "DISPLAY", "DISPLAY-1", "NATIONAL", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			"INDEX", "POINTER", "PROCEDURE-POINTER", "FUNCTION-POINTER", "SIGN", "SYNC", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			"SYNCHRONIZED", "JUST", "JUSTIFIED", "BLANK", "GLOBAL", "EXTERNAL")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	/**
	 * Listing control words neither start nor extend a statement.
	 */
	private static final Set<String> LISTING_CONTROL = new HashSet<String>(Arrays.asList(
			"EJECT", "SKIP1", "SKIP2", "SKIP3")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	@Override
	public int getSourceOffset() {
		return SOURCE_OFFSET;
	}

	@Override
	public int getSourceLength() {
		return SOURCE_LENGTH;
	}

	@Override
	public String getSourceSegment(String line) {
		// A line that ends at or before area A has no source, so tokenize gets an empty string.
		if (line.length() <= SOURCE_OFFSET)
			return ""; //$NON-NLS-1$
		// Columns 73-80 and anything after them are cut off. For a 120-character line this yields
		// offsets 24-88, which is 65 characters.
		return line.substring(SOURCE_OFFSET, Math.min(line.length(), SOURCE_OFFSET + SOURCE_LENGTH));
	}

	@Override
	public List<String> getStringTokens(String stmt) {
		// A fresh Lexer is used so that picture state left over from scan() cannot apply to this
		// text.
		List<Token> tokens = new ArrayList<Token>();
		new Lexer().tokenize(stmt, 0, 0, 0, tokens);
		List<String> names = new ArrayList<String>();
		for (Token t : tokens) {
			// Only words containing a letter are kept, so 100, 1.5, literals and periods are
			// dropped.
			if (t.kind == Kind.WORD && t.text.matches(".*[A-Za-z].*")) //$NON-NLS-1$
				names.add(t.text);
		}
		return names;
	}

	@Override
	public Statement scan(List<String> lines) {
		List<Token> tokens = new ArrayList<Token>();
		// One Lexer serves all lines, so a PIC ending one line makes the next line's first token
		// the picture string.
		Lexer lexer = new Lexer();
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			if (!isSourceLine(line))
				continue;
			// A line too short to reach the indicator counts as an ordinary source line.
			char indicator = line.length() > INDICATOR ? line.charAt(INDICATOR) : ' ';
			if (indicator == '*' || indicator == '/' || indicator == 'D' || indicator == 'd')
				continue;
			lexer.tokenize(getSourceSegment(line), i + 1, Integer.parseInt(line.substring(2, 8)), 8, tokens);
		}
		// All tokens form one stream, so statements can span source lines.
		return build(tokens);
	}

	private static boolean isSourceLine(String line) {
		if (line.length() < 8 || line.charAt(0) != ' ' || line.charAt(1) != ' ')
			return false;
		for (int i = 2; i < 8; i++) {
			if (line.charAt(i) < '0' || line.charAt(i) > '9')
				return false;
		}
		// Character 8 must be whitespace, so a run of seven or more digits is rejected. A line of
		// exactly 8 characters still counts.
		return line.length() == 8 || Character.isWhitespace(line.charAt(8));
	}

	private static Statement build(List<Token> tokens) {
		Statement root = new Statement(StatementType.NOOP, 0, 0, null);
		// Until the first DIVISION header no nodes are made. Tokens there only extend an open
		// statement, and there is none yet.
		String division = ""; //$NON-NLS-1$
		Statement divNode = root;
		Statement section = null;
		Statement paragraph = null;
		// This is the parent of 01/77 entries, EXEC and COPY/REPLACE: the data division, its
		// current section, or the current FD/SD/RD/CD.
		Statement dataParent = root;
		// This is a stack of the open data entries of level 1-49 and 77, with the most recent on
		// top. 66 and 88 entries are never pushed.
		Deque<Statement> levels = new ArrayDeque<Statement>();
		Statement current = null;

		for (int i = 0; i < tokens.size(); i++) {
			Token t = tokens.get(i);
			Token next = i + 1 < tokens.size() ? tokens.get(i + 1) : null;
			String u = t.upper;

			// A period closes the open statement; later tokens do not extend it. A null current
			// also lets data entries, END and COPY/REPLACE/USE be recognized.
			if (t.kind == Kind.PERIOD) {
				if (current != null)
					current.setLastLine(t.line);
				current = null;
				continue;
			}
			// A word followed by DIVISION is a header even in the middle of a statement. It resets
			// section, paragraph and the data stack. i++ consumes DIVISION.
			if (t.kind == Kind.WORD && next != null && next.is("DIVISION")) { //$NON-NLS-1$
				division = u;
				divNode = current = add(root, StatementType.NOOP, t, u + " DIVISION"); //$NON-NLS-1$
				divNode.setLastLine(next.line);
				dataParent = divNode;
				section = paragraph = null;
				levels.clear();
				i++;
				continue;
			}

			// Data division keywords count only when no statement is open, so words inside an
			// entry's clauses never start a new entry.
			if (division.equals("DATA") && t.kind == Kind.WORD && current == null) { //$NON-NLS-1$
				if (next != null && next.is("SECTION")) { //$NON-NLS-1$
					section = dataParent = current = add(divNode, StatementType.NOOP, t, u + " SECTION"); //$NON-NLS-1$
					current.setLastLine(next.line);
					levels.clear();
					i++;
					continue;
				}
				if (u.equals("FD") || u.equals("SD") || u.equals("RD") || u.equals("CD")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					// The entry is named with the next token, e.g. "FD CUSTFILE". That token is
					// not consumed, so it also extends this node.
					String name = next == null ? u : u + " " + next.text; //$NON-NLS-1$
					// Without a current section the entry goes directly under the division.
					dataParent = current = add(section == null ? divNode : section, StatementType.NOOP, t, name);
					levels.clear();
					continue;
				}
				if (u.equals("EXEC")) { //$NON-NLS-1$
					current = add(dataParent, StatementType.NOOP, t, u);
					// skipExec() moves i to END-EXEC, so no word inside the block can start an
					// entry.
					i = skipExec(tokens, i, current);
					continue;
				}
				if (u.equals("COPY") || u.equals("REPLACE")) { //$NON-NLS-1$ //$NON-NLS-2$
					current = add(dataParent, StatementType.NOOP, t, u);
					continue;
				}
				// Only words of one or two digits qualify, so "1" and "01" are both level 1.
				int level = levelNumber(u);
				if (level > 0) {
					String name = "FILLER"; //$NON-NLS-1$
					Token nameToken = t;
					// A following word that is not a clause is the data name. Otherwise the entry
					// is FILLER, e.g. "05 PIC X." gives FILLER.
					if (next != null && next.kind == Kind.WORD && !CLAUSES.contains(next.upper)) {
						name = next.text;
						nameToken = next;
						i++;
					}
					Statement parent;
					if (level == 1 || level == 77) {
						levels.clear();
						parent = dataParent;
					} else if (level == 66) {
						// ArrayDeque.push adds at the head, so peekLast() is the oldest open
						// entry, normally the current 01.
						parent = levels.isEmpty() ? dataParent : levels.peekLast();
					} else if (level == 88) {
						// peek() is the most recently pushed 1-49/77 entry.
						parent = levels.isEmpty() ? dataParent : levels.peek();
					} else {
						// Entries of equal or higher level are closed. With 01, 05 and 10 open, a
						// new 05 pops 10 and 05 and goes under 01.
						while (!levels.isEmpty() && levels.peek().getLevel() >= level)
							levels.pop();
						parent = levels.isEmpty() ? dataParent : levels.peek();
					}
					current = add(parent, StatementType.VARIABLE, t, name);
					current.setLevel(level);
					current.setLastLine(nameToken.line);
					// 66 and 88 entries never become parents of later entries.
					if (level != 66 && level != 88)
						levels.push(current);
					continue;
				}
			}

			if (division.equals("PROCEDURE") && t.kind == Kind.WORD) { //$NON-NLS-1$
				// The owner is fixed before the label checks, so a label found on this token
				// affects only later tokens.
				Statement owner = paragraph != null ? paragraph : section != null ? section : divNode;
				// At statement start, END plus a word is END PROGRAM or END DECLARATIVES. After
				// END PROGRAM, tokens up to the next DIVISION header make no nodes. i++ consumes
				// the second word.
				if (current == null && u.equals("END") && next != null && next.kind == Kind.WORD) { //$NON-NLS-1$
					current = add(divNode, StatementType.NOOP, t, u + " " + next.upper); //$NON-NLS-1$
					if (next.is("PROGRAM")) //$NON-NLS-1$
						division = ""; //$NON-NLS-1$
					section = paragraph = null;
					i++;
					continue;
				}
				if (u.equals("DECLARATIVES")) { //$NON-NLS-1$
					current = add(divNode, StatementType.NOOP, t, u);
					continue;
				}
				// col 11 or less means area A. A verb written in area A is not a label.
				if (t.col <= 11 && !VERBS.contains(u) && next != null) {
					if (next.is("SECTION")) { //$NON-NLS-1$
						section = current = add(divNode, StatementType.LABEL, t, t.text);
						current.setLastLine(next.line);
						paragraph = null;
						i++;
						continue;
					}
					if (next.kind == Kind.PERIOD) {
						paragraph = current = add(section != null ? section : divNode, StatementType.LABEL, t, t.text);
						continue;
					}
				}
				if (u.equals("EXEC")) { //$NON-NLS-1$
					current = add(owner, StatementType.VERB, t, u);
					i = skipExec(tokens, i, current);
					continue;
				}
				// Elsewhere NEXT, as in READ ... NEXT RECORD, only extends the open statement.
				if (VERBS.contains(u) && (!u.equals("NEXT") || (next != null && next.is("SENTENCE")))) { //$NON-NLS-1$ //$NON-NLS-2$
					current = add(owner, StatementType.VERB, t, u);
					continue;
				}
				// Scope terminators start a node even inside a statement. COPY, REPLACE and USE do
				// so only when no statement is open.
				if (NOOPS.contains(u) || u.startsWith("END-") //$NON-NLS-1$
						|| (current == null && (u.equals("COPY") || u.equals("REPLACE") || u.equals("USE")))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					current = add(owner, StatementType.NOOP, t, u);
					continue;
				}
			}

			if (t.kind == Kind.WORD && LISTING_CONTROL.contains(u))
				continue;
			// Operands, literals and punctuation extend the open statement to their line.
			if (current != null)
				current.setLastLine(t.line);
		}
		return root;
	}

	private static Statement add(Statement parent, StatementType type, Token t, String name) {
		Statement s = new Statement(type, t.line, t.lineId, name);
		parent.add(s);
		return s;
	}

	/** Skips to the END-EXEC closing the EXEC at i; the statement covers it. Returns its index. */
	private static int skipExec(List<Token> tokens, int i, Statement stmt) {
		int j = i + 1;
		// Without an END-EXEC the search stops at the last token. If EXEC is itself the last
		// token, i is returned.
		while (j < tokens.size() - 1 && !tokens.get(j).is("END-EXEC")) //$NON-NLS-1$
			j++;
		j = Math.min(j, tokens.size() - 1);
		stmt.setLastLine(tokens.get(j).line);
		return j;
	}

	/** The level number 1-49, 66, 77 or 88 a word stands for, else 0. */
	private static int levelNumber(String word) {
		// Three-digit words such as "001" are rejected, which also keeps parseInt within range.
		if (word.length() > 2 || !word.chars().allMatch(Character::isDigit))
			return 0;
		int level = Integer.parseInt(word);
		return (level >= 1 && level <= 49) || level == 66 || level == 77 || level == 88 ? level : 0;
	}

	private enum Kind {
		WORD, LITERAL, PERIOD, OTHER
	}

	private static class Token
	{
		final String text;
		final String upper;
		final Kind kind;
		final int line;
		final int lineId;
		final int col;

		Token(String text, Kind kind, int line, int lineId, int col) {
			this.text = text;
			// Locale.ROOT keeps keyword matching independent of the default locale; the Turkish
			// dotless i would break it otherwise.
			this.upper = text.toUpperCase(Locale.ROOT);
			this.kind = kind;
			this.line = line;
			this.lineId = lineId;
			this.col = col;
		}

		/**
		 * Only words match, so a literal 'SECTION' or a period never counts as a keyword.
		 */
		boolean is(String word) {
			return kind == Kind.WORD && upper.equals(word);
		}
	}

	/**
	 * Splits source text into words (letters, digits, '-', '_'; decimals such as 1.5 included),
	 * literals (quoted, with an optional X/N/G/Z... prefix; a literal left open ends at the end of
	 * the text), picture strings (the token after PIC/PICTURE [IS], a literal here), periods (a '.'
	 * followed by whitespace or the end) and single other characters. Blanks and a ',' or ';'
	 * followed by a blank separate tokens.
	 */
	private static class Lexer
	{
		/**
		 * This flag is set by the word PIC or PICTURE and cleared after the picture string. It
		 * carries across tokenize() calls.
		 */
		private boolean picture;

		void tokenize(String s, int line, int lineId, int col0, List<Token> out) {
			int n = s.length();
			int i = 0;
			while (i < n) {
				char c = s.charAt(i);
				// A comma or semicolon separates tokens only before a blank or the end, so "1,5"
				// stays one token.
				if (Character.isWhitespace(c) || ((c == ',' || c == ';') && (i + 1 == n || Character.isWhitespace(s.charAt(i + 1))))) {
					i++;
					continue;
				}
				int start = i;
				if (picture) {
					// The picture string runs to the next whitespace, including parentheses,
					// commas and periods, e.g. 9(5)V99.
					while (i < n && !Character.isWhitespace(s.charAt(i)))
						i++;
					// A trailing period is split off: "X(10)." gives the literal X(10) and a
					// PERIOD. i > start always holds here, since start is not whitespace.
					int end = s.charAt(i - 1) == '.' ? i - 1 : i;
					String text = s.substring(start, end);
					// IS after PIC keeps the flag set, so the next token is still read as the
					// picture.
					if (text.equalsIgnoreCase("IS")) { //$NON-NLS-1$
						out.add(new Token(text, Kind.WORD, line, lineId, col0 + start));
					} else {
						picture = false;
						if (end > start)
							out.add(new Token(text, Kind.LITERAL, line, lineId, col0 + start));
					}
					if (end < i)
						out.add(new Token(".", Kind.PERIOD, line, lineId, col0 + end)); //$NON-NLS-1$
					continue;
				}
				if (c == '\'' || c == '"') {
					i = endOfLiteral(s, i);
					out.add(new Token(s.substring(start, i), Kind.LITERAL, line, lineId, col0 + start));
				} else if (c == '.' && (i + 1 == n || Character.isWhitespace(s.charAt(i + 1)))) {
					i++;
					out.add(new Token(".", Kind.PERIOD, line, lineId, col0 + start)); //$NON-NLS-1$
				} else if (isWordChar(c)) {
					// digits stays true only while every word character is a digit. Only then does
					// a '.' or ',' before a digit join the word: 1.5 is one word, A.5 is not.
					boolean digits = true;
					while (i < n) {
						char d = s.charAt(i);
						if (isWordChar(d)) {
							digits &= Character.isDigit(d);
							i++;
						} else if ((d == '.' || d == ',') && digits && i + 1 < n && Character.isDigit(s.charAt(i + 1))) {
							i++;
						} else {
							break;
						}
					}
					// A word directly before a quote is a literal prefix, as in X'...' or N"...".
					if (i < n && (s.charAt(i) == '\'' || s.charAt(i) == '"')) {
						i = endOfLiteral(s, i);
						out.add(new Token(s.substring(start, i), Kind.LITERAL, line, lineId, col0 + start));
					} else {
						Token t = new Token(s.substring(start, i), Kind.WORD, line, lineId, col0 + start);
						picture = t.upper.equals("PIC") || t.upper.equals("PICTURE"); //$NON-NLS-1$ //$NON-NLS-2$
						out.add(t);
					}
				} else {
					// Each remaining character, such as '(' '=' or '+', is its own token.
					i++;
					out.add(new Token(s.substring(start, i), Kind.OTHER, line, lineId, col0 + start));
				}
			}
		}

		private static boolean isWordChar(char c) {
			return Character.isLetterOrDigit(c) || c == '-' || c == '_';
		}

		/**
		 * A doubled quote is part of the literal, so 'IT''S' is one literal. The result is the
		 * index after the closing quote, or the text length if the literal is left open.
		 */
		private static int endOfLiteral(String s, int i) {
			char quote = s.charAt(i);
			int j = i + 1;
			while (j < s.length()) {
				if (s.charAt(j) == quote) {
					if (j + 1 < s.length() && s.charAt(j + 1) == quote) {
						j += 2;
						continue;
					}
					return j + 1;
				}
				j++;
			}
			return j;
		}
	}
}
