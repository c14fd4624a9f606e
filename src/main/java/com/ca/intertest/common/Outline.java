package com.ca.intertest.common;

import com.ca.intertest.debug.debugFile;
import com.ca.intertest.tools.IScanSource;
import com.ca.intertest.tools.ITException;
import com.ca.intertest.tools.Statement;
import com.ca.intertest.tools.StatementType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.NamedNodeMap;

/**
 * The parsed outline of a listing: the statement tree of the file's scan source, the
 * cross-references statement number -> first line and line -> statement number (lines are
 * 1-based listing lines), and the data and label names as outline nodes (type 1 data item, 0
 * label; attributes name, linenumber, statementnumber, level), nested like the listing. The data
 * items that take storage are {@link COBOLVariable}s, laid out in their records.
 */
public class Outline {

	/**
	 * Weak keys let an outline be dropped once its debugFile is no longer referenced anywhere
	 * else.
	 */
	private static final Map<debugFile, Outline> outlines = new WeakHashMap<debugFile, Outline>();

	private final List<String> lines;
	private final IScanSource scansource;
	private final Statement stmtTree;
	private final Map<Integer, Integer> statementXref = new HashMap<Integer, Integer>();
	private final Map<Integer, Integer> lineXref = new HashMap<Integer, Integer>();
	private final HashMap<String, ArrayList<TreeObject>> names = new HashMap<String, ArrayList<TreeObject>>();
	private final HashMap<String, NamedNodeMap> altVars = new HashMap<String, NamedNodeMap>();
	/** modification stamp of the listing file read */
	private long stamp;

	/**
	 * @param lines the listing, lines.get(0) being line 1
	 */
	Outline(List<String> lines, IScanSource scansource) {
		this.lines = lines;
		this.scansource = scansource;
		stmtTree = scansource.scan(lines);
		// index runs before cover, so the line a statement starts on wins over lines that another
		// statement only covers.
		index(stmtTree, null);
		cover(stmtTree);
	}

	/**
	 * @return the outline of the file's listing, read again when the file has changed
	 * @throws ITException when the listing cannot be read
	 */
	public static synchronized Outline getInstance(debugFile file) throws ITException {
		IFile ifile = (IFile) file.getResource();
		Outline outline = outlines.get(file);
		if (outline == null || outline.stamp != ifile.getModificationStamp()) {
			// The stamp is read before the listing. A change made during the read leaves an older
			// stamp, so the next call reads the listing again.
			long stamp = ifile.getModificationStamp();
			outline = new Outline(readListing(ifile), file.getScansource());
			outline.stamp = stamp;
			outlines.put(file, outline);
		}
		return outline;
	}

	/** The lines of the zip entry "listing" of a listing file. */
	private static List<String> readListing(IFile file) throws ITException {
		// getContents(true) reads the file even when the workspace is out of sync with the file
		// system.
		try (ZipInputStream zip = new ZipInputStream(file.getContents(true))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (entry.getName().equals(LoadListing.ENTRY)) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(zip, file.getCharset()));
					List<String> lines = new ArrayList<String>();
					for (String line = reader.readLine(); line != null; line = reader.readLine())
						lines.add(line);
					return lines;
				}
			}
		} catch (IOException | CoreException e) {
			throw new ITException(e);
		}
		// This is reached when the zip has no entry named LoadListing.ENTRY.
		throw new ITException("No listing in " + file.getName()); //$NON-NLS-1$
	}

	/** Records the first line of every statement and the names, in listing order. */
	private void index(Statement parent, TreeObject owner) {
		for (Statement stmt : parent.getChildren()) {
			// putIfAbsent keeps the first statement, in listing order, when a statement number or
			// a line repeats.
			statementXref.putIfAbsent(stmt.getStatement(), stmt.getLine());
			lineXref.putIfAbsent(stmt.getLine(), stmt.getStatement());
			TreeObject node = owner;
			if (stmt.getType() == StatementType.VARIABLE || stmt.getType() == StatementType.LABEL) {
				// Level 66 (RENAMES) and level 88 (condition names) take no storage, so they
				// become plain nodes.
				boolean storage = stmt.getType() == StatementType.VARIABLE && stmt.getLevel() != 66 && stmt.getLevel() != 88;
				node = storage ? COBOLVariable.create(stmt.getName(), stmt.getLevel(), getSource(stmt))
						: new TreeObject(stmt.getName(), stmt.getType() == StatementType.VARIABLE ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$
				node.setAttribute("name", stmt.getName()); //$NON-NLS-1$
				node.setAttribute("linenumber", Integer.toString(stmt.getLine())); //$NON-NLS-1$
				node.setAttribute("statementnumber", Integer.toString(stmt.getStatement())); //$NON-NLS-1$
				node.setAttribute("level", Integer.toString(stmt.getLevel())); //$NON-NLS-1$
				// Top-level names have no owner. They are reachable only through names.
				if (owner != null)
					owner.addChild(node);
				// Names are upper-cased with Locale.ROOT, so lookups ignore case whatever the
				// default locale.
				names.computeIfAbsent(stmt.getName().toUpperCase(Locale.ROOT), k -> new ArrayList<TreeObject>()).add(node);
			}
			// Statements that are neither data nor label pass their owner down, so nested names
			// attach to the nearest enclosing named node.
			index(stmt, node);
			// The layout runs after the whole subtree is indexed, and only for the outermost
			// COBOLVariable, which starts at offset 0.
			if (node instanceof COBOLVariable && !(owner instanceof COBOLVariable))
				((COBOLVariable) node).layout(0);	// a record
		}
	}

	/** The source text of a statement's lines. */
	private String getSource(Statement stmt) {
		StringBuilder source = new StringBuilder();
		// Lines are 1-based, so line n is lines.get(n - 1). The last line is clipped to the
		// listing's size.
		for (int line = stmt.getLine(); line <= Math.min(stmt.getLastLine(), lines.size()); line++)
			source.append(scansource.getSourceSegment(lines.get(line - 1))).append(' ');
		return source.toString();
	}

	/** A line no statement starts on belongs to the first statement covering it. */
	private void cover(Statement parent) {
		for (Statement stmt : parent.getChildren()) {
			// Starts after the first line, because index already recorded it.
			for (int line = stmt.getLine() + 1; line <= stmt.getLastLine(); line++)
				lineXref.putIfAbsent(line, stmt.getStatement());
			cover(stmt);
		}
	}

	public Statement getStmtTree() {
		return stmtTree;
	}

	/** @see Statement#hasLinenumber(int) */
	public Statement hasLinenumber(int line) {
		return stmtTree.hasLinenumber(line);
	}

	/** statement number -> the line it starts on */
	public Map<Integer, Integer> getStatementXref() {
		return statementXref;
	}

	/** line -> number of the statement on (or covering) it */
	public Map<Integer, Integer> getLineXref() {
		return lineXref;
	}

	/** @return the line the statement starts on, 0 when unknown */
	public int getLineNumber(int statement) {
		Integer line = statementXref.get(statement);
		return line == null ? 0 : line;
	}

	/** upper-case name -> the data items and labels of that name, in listing order */
	public HashMap<String, ArrayList<TreeObject>> getNames() {
		return names;
	}

	/** The alternate variables; a listing scan finds none. */
	public HashMap<String, NamedNodeMap> getAltVars() {
		return altVars;
	}

	/**
	 * @param key "ssssss:NAME", a statement number (%06d) and a name used in it
	 * @return the data items of the name; when the statement qualifies it (NAME OF/IN GROUP), only
	 *         those inside that group
	 */
	public TreeObject[] getQualifiedObjects(String key) {
		// The key needs a colon: "000123:AMOUNT" gives statement 123 and name "AMOUNT". Without
		// one, the parseInt below throws.
		int colon = key.indexOf(':');
		String name = key.substring(colon + 1).toUpperCase(Locale.ROOT);
		List<TreeObject> found = new ArrayList<TreeObject>();
		for (TreeObject node : names.getOrDefault(name, new ArrayList<TreeObject>())) {
			// Only data items (type 1) are kept; labels are skipped.
			if (node.getType() == 1)
				found.add(node);
		}
		String qualifier = getQualifier(Integer.parseInt(key.substring(0, colon)), name);
		if (qualifier != null)
			found.removeIf(node -> !isInside(node, qualifier));
		return found.toArray(new TreeObject[found.size()]);
	}

	/** The group that qualifies the name in the source of the statement, or null. */
	private String getQualifier(int statement, String name) {
		Integer line = statementXref.get(statement);
		if (line == null)
			return null;
		Statement stmt = stmtTree.hasLinenumber(line);
		StringBuilder source = new StringBuilder();
		for (int i = stmt.getLine(); i <= stmt.getLastLine(); i++)
			source.append(scansource.getSourceSegment(lines.get(i - 1))).append(' ');
		List<String> tokens = scansource.getStringTokens(source.toString());
		// The bound ensures the name, OF/IN and the group are all present. "MOVE A OF B TO C" with
		// name A gives "B". Only the first qualification counts.
		for (int i = 0; i + 2 < tokens.size(); i++) {
			String of = tokens.get(i + 1).toUpperCase(Locale.ROOT);
			if (tokens.get(i).equalsIgnoreCase(name) && (of.equals("OF") || of.equals("IN"))) //$NON-NLS-1$ //$NON-NLS-2$
				return tokens.get(i + 2);
		}
		return null;
	}

	private static boolean isInside(TreeObject node, String group) {
		// All ancestors are checked, so "A OF REC" matches an A nested at any depth inside REC.
		for (TreeObject parent = node.getParent(); parent != null; parent = parent.getParent()) {
			if (parent.getName().equalsIgnoreCase(group))
				return true;
		}
		return false;
	}
}
