/*
 * Stand-in for the mainframe side: one COBOL program as its compile listing, read with the
 * plug-in's own listing scanner (procedure statements, paragraphs and data items).
 */
package standin;

import com.ca.intertest.tools.Statement;
import com.ca.intertest.tools.StatementType;
import com.ca.intertest.tools.scanCOBOL;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Listing {
	/** A procedure statement: a verb, or ELSE / END-IF, which only steer IF. */
	static final class Stmt {
		int index, number, alt = -1;
		String verb, text, para;
		boolean sentenceEnd;

		boolean isVerb() { return !verb.equals("ELSE") && !verb.equals("END-IF"); }
	}

	/** A data description entry; offset is in the working storage, or in its record for LINKAGE. */
	static final class Item {
		String name, value;
		int level, offset, length, digits, scale, occurs = 1;
		boolean linkage, numeric, signed;
		char usage = 'D';				// D display, B binary, P packed
		Item parent, redefines;
		final List<Item> children = new ArrayList<Item>();
		final List<String> values = new ArrayList<String>();	// the values of an 88
	}

	private static final Set<String> CLAUSES = new HashSet<String>(Arrays.asList("PIC", "PICTURE", "VALUE", "VALUES",
			"USAGE", "IS", "COMP", "COMP-3", "COMP-4", "COMP-5", "BINARY", "PACKED-DECIMAL", "DISPLAY", "OCCURS", "REDEFINES"));
	private static final Pattern STAMP = Pattern.compile("DATE (\\d\\d)/(\\d\\d)/(\\d{4}) +TIME (\\d\\d):(\\d\\d):(\\d\\d)");

	final String name;
	final Path file;
	final List<String> lines;
	final int date, time;		// compile date yyyyddd and time hhmmss, from the page header
	final String stamp;
	final List<Stmt> stmts = new ArrayList<Stmt>();
	final Map<String, int[]> labels = new LinkedHashMap<String, int[]>();	// label: first statement, end, 1 for a section
	final Map<Integer, Stmt> byNumber = new HashMap<Integer, Stmt>();
	final Map<String, Item> items = new LinkedHashMap<String, Item>();
	final List<Item> using = new ArrayList<Item>();
	int wsSize;

	Listing(Path file) throws IOException {
		this.file = file;
		String base = file.getFileName().toString();
		name = base.substring(0, base.indexOf('.')).toUpperCase(Locale.ROOT);
		lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		Matcher m = STAMP.matcher(String.join("\n", lines.subList(0, Math.min(3, lines.size()))));
		boolean found = m.find();
		LocalDate day = found ? LocalDate.of(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)))
				: LocalDate.of(2000, 1, 1);
		LocalTime clock = found ? LocalTime.of(Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)))
				: LocalTime.MIDNIGHT;
		date = day.getYear() * 1000 + day.getDayOfYear();
		time = clock.getHour() * 10000 + clock.getMinute() * 100 + clock.getSecond();
		stamp = day + " " + clock.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
		scanCOBOL scanner = new scanCOBOL();
		for (Statement division : scanner.scan(lines).getChildren()) {
			if (division.getName().equals("DATA DIVISION"))
				data(scanner, division, null, false);
			else if (division.getName().equals("PROCEDURE DIVISION")) {
				List<String> head = tokens(text(scanner, division, "PROCEDURE"));
				for (int i = head.indexOf("USING") + 1; i > 0 && i < head.size(); i++)
					using.add(items.get(head.get(i).toUpperCase(Locale.ROOT)));
				procedure(scanner, division, null);
			}
		}
		List<int[]> all = new ArrayList<int[]>(labels.values());
		for (int i = 0; i < all.size(); i++) {		// a paragraph runs to the next label, a section to the next section
			int[] label = all.get(i);
			label[1] = stmts.size();
			for (int j = i + 1; j < all.size(); j++)
				if (label[2] == 0 || all.get(j)[2] == 1) {
					label[1] = all.get(j)[0];
					break;
				}
		}
		nestIfs();
	}

	/** The source text of a node from the word it starts with, lines joined by a blank. */
	private String text(scanCOBOL scanner, Statement node, String first) {
		StringBuilder sb = new StringBuilder();
		for (int line = node.getLine(); line <= node.getLastLine(); line++) {
			String seg = scanner.getSourceSegment(lines.get(line - 1));
			if (line == node.getLine()) {
				int at = seg.toUpperCase(Locale.ROOT).indexOf(first);
				seg = at < 0 ? seg : seg.substring(at);
			} else if (seg.length() > 0 && lines.get(line - 1).charAt(23) == '*')
				continue;
			sb.append(seg.trim()).append(' ');
		}
		return sb.toString().trim();
	}

	private void data(scanCOBOL scanner, Statement node, Item parent, boolean linkage) {
		for (Statement child : node.getChildren()) {
			if (child.getType() == StatementType.NOOP) {
				data(scanner, child, null, linkage || child.getName().startsWith("LINKAGE"));
				continue;
			}
			if (child.getType() != StatementType.VARIABLE)
				continue;
			Item item = item(tokens(text(scanner, child, "")), parent, linkage);
			data(scanner, child, item, linkage);
			if (parent == null && item.level != 88) {
				layout(item, linkage ? 0 : (wsSize + 7) / 8 * 8);
				if (!linkage)
					wsSize = Math.max(wsSize, item.offset + item.length);
			}
		}
	}

	private Item item(List<String> t, Item parent, boolean linkage) {
		Item item = new Item();
		item.level = Integer.parseInt(t.get(0));
		item.parent = parent;
		item.linkage = linkage;
		item.name = "FILLER";
		int k = 1;
		if (k < t.size() && !CLAUSES.contains(t.get(k).toUpperCase(Locale.ROOT)))
			item.name = t.get(k++).toUpperCase(Locale.ROOT);
		String pic = null;
		while (k < t.size()) {
			String w = t.get(k++).toUpperCase(Locale.ROOT);
			if (k < t.size() && (t.get(k).equalsIgnoreCase("IS") || t.get(k).equalsIgnoreCase("ARE")))
				k++;
			// Clauses that are not matched here, such as SYNC, are skipped, so no slack bytes are
			// added as IBM COBOL adds for synchronized binary items. COMP-1 and COMP-2 fall into
			// the binary case and are sized from a picture, whereas in IBM COBOL they are 4- and
			// 8-byte floating point items with no picture.
			if ((w.equals("PIC") || w.equals("PICTURE")) && k < t.size())
				pic = t.get(k++).toUpperCase(Locale.ROOT);
			else if ((w.equals("VALUE") || w.equals("VALUES")) && k < t.size()) {
				item.value = t.get(k);
				while (k < t.size() && !CLAUSES.contains(t.get(k).toUpperCase(Locale.ROOT)))
					if (!t.get(k++).equalsIgnoreCase("THRU"))
						item.values.add(t.get(k - 1));
			} else if (w.startsWith("COMP") && !w.equals("COMP-3") || w.equals("BINARY"))
				item.usage = 'B';
			else if (w.equals("COMP-3") || w.equals("PACKED-DECIMAL"))
				item.usage = 'P';
			else if (w.equals("OCCURS") && k < t.size())
				item.occurs = Integer.parseInt(t.get(k++));
			else if (w.equals("REDEFINES") && k < t.size())
				item.redefines = items.get(t.get(k++).toUpperCase(Locale.ROOT));
		}
		if (pic != null)
			picture(item, pic);
		if (parent != null)
			parent.children.add(item);
		if (!item.name.equals("FILLER"))
			items.putIfAbsent(item.name, item);
		return item;
	}

	/** Size and kind from the picture: 9 digits, V the decimal point, S a sign, anything else text. */
	private static void picture(Item item, String pic) {
		StringBuilder e = new StringBuilder();
		for (int i = 0; i < pic.length(); i++) {
			char c = pic.charAt(i);
			int close = pic.indexOf(')', i);
			if (i + 1 < pic.length() && pic.charAt(i + 1) == '(' && close > 0) {
				e.append(String.valueOf(c).repeat(Integer.parseInt(pic.substring(i + 2, close))));
				i = close;
			} else
				e.append(c);
		}
		int text = 0;
		boolean point = false;
		for (char c : e.toString().toCharArray()) {
			if (c == 'S')
				item.signed = true;
			else if (c == 'V')
				point = true;
			else if (c == '9') {
				item.digits++;
				item.scale += point ? 1 : 0;
			} else if (c != 'P')
				text++;
		}
		item.numeric = text == 0 && item.digits > 0;
		if (!item.numeric)
			item.length = text + item.digits;
		else if (item.usage == 'B')
			item.length = item.digits <= 4 ? 2 : item.digits <= 9 ? 4 : 8;
		else if (item.usage == 'P')
			item.length = item.digits / 2 + 1;
		else
			item.length = item.digits;
	}

	/** Gives a group and its members their offsets; a group is as long as its members. */
	private static void layout(Item item, int offset) {
		item.offset = item.redefines != null ? item.redefines.offset : offset;
		int at = item.offset;
		boolean group = false;
		for (Item child : item.children) {
			if (child.level == 88)
				continue;
			group = true;
			layout(child, at);
			if (child.redefines == null)
				at += child.length * child.occurs;
		}
		if (group)
			item.length = at - item.offset;
	}

	private void procedure(scanCOBOL scanner, Statement node, String para) {
		for (Statement child : node.getChildren()) {
			if (child.getType() == StatementType.LABEL) {
				boolean section = text(scanner, child, child.getName().toUpperCase(Locale.ROOT)).toUpperCase(Locale.ROOT).contains(" SECTION");
				labels.put(child.getName().toUpperCase(Locale.ROOT), new int[] { stmts.size(), stmts.size(), section ? 1 : 0 });
				procedure(scanner, child, child.getName().toUpperCase(Locale.ROOT));
			} else if (child.getType() == StatementType.VERB
					|| child.getName().equals("ELSE") || child.getName().equals("END-IF")) {
				Stmt s = new Stmt();
				s.index = stmts.size();
				s.number = child.getStatement();
				s.verb = child.getName();
				s.para = para;
				s.text = text(scanner, child, s.verb);
				s.sentenceEnd = s.text.endsWith(".");
				if (s.sentenceEnd)
					s.text = s.text.substring(0, s.text.length() - 1).trim();
				stmts.add(s);
				byNumber.putIfAbsent(s.number, s);
			}
		}
	}

	/** IF: alt is where a false condition goes on; ELSE: alt is where the true branch goes on. */
	private void nestIfs() {
		Deque<Stmt> open = new ArrayDeque<Stmt>();
		Map<Stmt, Stmt> elses = new HashMap<Stmt, Stmt>();
		Set<Integer> starts = new HashSet<Integer>();
		for (int[] label : labels.values())
			starts.add(label[0]);
		for (Stmt s : stmts) {
			if (starts.contains(s.index))
				while (!open.isEmpty())
					close(open.pop(), elses, s.index);
			if (s.verb.equals("ELSE") && !open.isEmpty())
				elses.put(open.peek(), s);
			else if (s.verb.equals("END-IF") && !open.isEmpty())
				close(open.pop(), elses, s.index + 1);
			else if (s.verb.equals("IF"))
				open.push(s);
			if (s.sentenceEnd)
				while (!open.isEmpty())
					close(open.pop(), elses, s.index + 1);
		}
		while (!open.isEmpty())
			close(open.pop(), elses, stmts.size());
	}

	private static void close(Stmt ifStmt, Map<Stmt, Stmt> elses, int after) {
		Stmt otherwise = elses.get(ifStmt);
		ifStmt.alt = otherwise != null ? otherwise.index + 1 : after;
		if (otherwise != null)
			otherwise.alt = after;
	}

	/** Words, literals (quotes kept), numbers and operators of a piece of source text. */
	static List<String> tokens(String s) {
		List<String> out = new ArrayList<String>();
		int n = s.length();
		boolean picture = false;
		for (int i = 0; i < n;) {
			char c = s.charAt(i);
			int start = i;
			if (Character.isWhitespace(c) || c == ',' || c == ';' || c == '.' && (i + 1 == n || Character.isWhitespace(s.charAt(i + 1)))) {
				i++;
				continue;
			}
			if (picture && !s.regionMatches(true, i, "IS ", 0, 3)) {		// a picture string is one token
				while (i < n && !Character.isWhitespace(s.charAt(i)))
					i++;
				out.add(s.substring(start, s.charAt(i - 1) == '.' ? i - 1 : i));
				picture = false;
				continue;
			}
			if ((c == 'X' || c == 'x') && i + 1 < n && s.charAt(i + 1) == '\'')
				i++;
			if (s.charAt(i) == '\'' || s.charAt(i) == '"') {
				char q = s.charAt(i++);
				while (i < n && (s.charAt(i) != q || i + 1 < n && s.charAt(i + 1) == q))
					i += s.charAt(i) == q ? 2 : 1;
				out.add(s.substring(start, Math.min(n, i + 1)));
				i++;
			} else if (Character.isLetterOrDigit(c) || (c == '+' || c == '-' || c == '.') && i + 1 < n
					&& Character.isDigit(s.charAt(i + 1)) && (i == 0 || Character.isWhitespace(s.charAt(i - 1)) || s.charAt(i - 1) == '(')) {
				i++;
				while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '-' || s.charAt(i) == '_'
						|| s.charAt(i) == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1))))
					i++;
				String word = s.substring(start, i);
				out.add(word);
				picture = word.equalsIgnoreCase("PIC") || word.equalsIgnoreCase("PICTURE") || picture && word.equalsIgnoreCase("IS");
			} else if ((c == '>' || c == '<') && i + 1 < n && s.charAt(i + 1) == '=') {
				out.add(s.substring(i, i + 2));
				i += 2;
			} else {
				out.add(String.valueOf(c));
				i++;
			}
		}
		return out;
	}
}
