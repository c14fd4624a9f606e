/*
 * Checks the text catalogue Messages in two ways. One test reads every public field reflectively
 * and requires text that is non-empty and not the marker of a missing key. The other test scans
 * the plug-in sources for format calls whose first argument is a Messages field. It counts the
 * arguments each call passes and formats the field's text with that many dummy values.
 * MessageFormat rules apply for MessageFormat.format and NLS.bind, and String.format rules for
 * other .format calls. Texts that the code reaches indirectly are checked from the INDIRECT table.
 */
package com.ca.intertest.common;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class MessagesTest {

	/** Formats the code reaches through a variable or a concatenation: text, argument count, MessageFormat style */
	private static final Object[][] INDIRECT = {
			{ Messages.Variable_0, 1, false }, { Messages.StatusMessage_0, 2, false }, { Messages.StatusMessage_1, 3, false },
			{ Messages.BatchConfigPage_3, 1, false }, { Messages.BatchConfigPage_4, 1, false },
			{ Messages.Connection_16, 5, false }, { Messages.Connection_17, 5, false },
			{ Messages.Connection_22 + "\n" + Messages.Connection_23, 3, false },
			{ Messages.Connection_24 + "\n" + Messages.Connection_25, 3, false },
			{ Messages.ServerList_5 + "\n" + Messages.ServerList_6 + "\n" + Messages.ServerList_7, 2, false },
			{ Messages.StartDebugAction_duplicate_warning, 0, false },
			{ Messages.NewItemPage_2, 1, true }, { Messages.NewItemPage_14, 3, true }, { Messages.NewItemPage_15, 1, true } };

	/**
	 * Group 1 is the call, group 2 the field name and group 3 the character after it. ")" means
	 * the format is the only argument; "," means more follow, and countArgs counts them. A call
	 * split over lines still matches, because \s* takes newlines.
	 */
	private static final Pattern CALL = Pattern.compile(
			"(MessageFormat\\.format|NLS\\.bind|\\.format)\\(\\s*(?:com\\.ca\\.intertest\\.common\\.)?Messages\\.(\\w+)\\s*([,)])");
	/**
	 * Group 1 is an explicit index such as "2$", group 2 the flags (which may hold "<" to reuse
	 * the previous argument), and group 4 the conversion letter. A date conversion's t or T prefix
	 * is skipped, so group 4 holds its suffix letter.
	 */
	private static final Pattern SPEC = Pattern.compile("%(\\d+\\$)?([-#+ 0,(<]*)\\d*(\\.\\d+)?[tT]?([a-zA-Z%])");

	@Test
	void everyKeyHasText() throws Exception {
		for (Field field : Messages.class.getFields()) {
			String text = (String) field.get(null);
			// A text starting with "NLS missing message" is what the NLS loader puts in a field
			// whose key has no value.
			assertTrue(text != null && !text.isEmpty() && !text.startsWith("NLS missing message"), field.getName());
		}
	}

	@Test
	void formatsTakeTheArgumentsTheirCallersPass() throws Exception {
		List<Path> files;
		// The path is relative, so the test has to run with the project folder as working
		// directory.
		try (Stream<Path> walk = Files.walk(Path.of("src/main/java"))) {
			files = walk.filter(p -> p.toString().endsWith(".java")).toList();
		}
		int calls = 0;
		for (Path file : files) {
			// ISO-8859-1 maps every byte to one char, so any source decodes without error and
			// non-ASCII text cannot disturb the scan.
			String src = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
			Matcher m = CALL.matcher(src);
			while (m.find()) {
				// getField throws if a call names a field that Messages lacks, which fails the
				// test.
				String text = (String) Messages.class.getField(m.group(2)).get(null);
				// m.end() is just past the comma that follows the field name, so countArgs starts
				// inside the remaining arguments.
				int args = m.group(3).equals(")") ? 0 : countArgs(src, m.end());
				check(text, args, !m.group(1).equals(".format"), file.getFileName() + ": " + m.group(2));
				calls++;
			}
		}
		// Guards against the pattern matching nothing at all, which would let the test pass while
		// checking nothing.
		assertTrue(calls > 40, "only " + calls + " format calls found");
		for (Object[] row : INDIRECT)
			check((String) row[0], (Integer) row[1], (Boolean) row[2], (String) row[0]);
	}

	/** Counts the arguments after the format, up to the call's closing parenthesis */
	private static int countArgs(String src, int from) {
		// args starts at 1 because the scan begins after a comma, so at least one argument
		// follows. Example: for " a, f(b, c))" the comma inside f( ) is at depth 1 and is skipped,
		// giving 2.
		int depth = 0, args = 1;
		for (int i = from;; i++) {
			char c = src.charAt(i);
			// A string or char literal is skipped whole, stepping over each backslash escape, so
			// commas and parentheses inside it are not counted.
			if (c == '"' || c == '\'') {
				for (i++; src.charAt(i) != c; i++)
					if (src.charAt(i) == '\\')
						i++;
			} else if (c == '(')
				depth++;
			else if (c == ')' && depth-- == 0)
				return args;
			else if (c == ',' && depth == 0)
				args++;
		}
	}

	/** Formats text with count dummy arguments: Integer 1 where a %d (or other integer conversion) takes it, a string otherwise */
	private static void check(String text, int count, boolean messageFormat, String where) {
		// Maps an argument index to its conversion letter; when an index is used twice, the last
		// specifier wins.
		Map<Integer, Character> conversions = new HashMap<Integer, Character>();
		Matcher m = SPEC.matcher(text);
		int ordinary = 0, last = 0;
		// MessageFormat texts skip the scan, so every one of their arguments becomes a string.
		while (!messageFormat && m.find()) {
			char conversion = m.group(4).charAt(0);
			// "%%" and "%n" consume no argument.
			if (conversion == '%' || conversion == 'n')
				continue;
			// An explicit "n$" gives index n - 1, "<" keeps the previous index, and anything else
			// takes the next ordinary one. Example: "%s %<d %2$x" records 0→s, then 0→d, then 1→x.
			last = m.group(1) != null ? Integer.parseInt(m.group(1).replace("$", "")) - 1
					: m.group(2).contains("<") ? last : ordinary++;
			conversions.put(last, conversion);
		}
		Object[] args = new Object[count];
		for (int i = 0; i < count; i++)
			args[i] = "doxXc".indexOf(conversions.getOrDefault(i, 's')) >= 0 ? Integer.valueOf(1) : "x";
		if (messageFormat) {
			// In MessageFormat a lone apostrophe starts quoted text, and placeholders inside it
			// stay unreplaced; doubled apostrophes stand for one and are removed before the check.
			assertFalse(text.replace("''", "").contains("'"), where + ": single quote in a MessageFormat text");
			// MessageFormat leaves "{n}" as it is when argument n is not passed, so any such text
			// left over means the caller passes too few arguments.
			assertFalse(MessageFormat.format(text, args).matches("(?s).*\\{\\d+}.*"), where + ": argument not passed");
		} else
			assertDoesNotThrow(() -> String.format(text, args), where);
	}
}
