package com.ca.intertest.common;

import com.ca.intertest.tools.ITException;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A data item of a COBOL program, read from its data description entry in the listing (PICTURE,
 * USAGE, SIGN, OCCURS and REDEFINES). Its length and its offset in its record are laid out from
 * the entries of the record, as the compiler does.
 */
public class COBOLVariable extends Variable {
	static final String cacopyright = "Copyright \ufffd 2017 Example Corp"; //$NON-NLS-1$

	/**
	 * One picture symbol followed by a repeat count in parentheses, e.g. 9(3).
	 */
	private static final Pattern REPEAT = Pattern.compile("(.)\\((\\d+)\\)"); //$NON-NLS-1$
	/**
	 * One document, created on first use, serves as the factory for every entry's element.
	 */
	private static Document document = null;

	public COBOLVariable(Element element) throws ITException {
		super(element);
	}

	/**
	 * Builds the data item of an entry.
	 * 
	 * @param entry the text of the entry from its level number on
	 */
	static COBOLVariable create(String name, int level, String entry) {
		try {
			if (document == null)
				document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element element = document.createElement("variable"); //$NON-NLS-1$
			element.setAttribute("name", name); //$NON-NLS-1$
			element.setAttribute("type", "1"); //$NON-NLS-1$ //$NON-NLS-2$
			element.setAttribute("level", Integer.toString(level)); //$NON-NLS-1$
			// literals may hold any word: they are blanked first
			String[] words = entry.replaceAll("'[^']*'|\"[^\"]*\"", "''").trim().toUpperCase(Locale.ROOT).split("\\s+"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			String sign = ""; //$NON-NLS-1$
			for (int i = 1; i < words.length; i++) {
				// A trailing period ends the entry; the loop stops after this word.
				boolean last = words[i].endsWith("."); //$NON-NLS-1$
				String word = last ? words[i].substring(0, words[i].length() - 1) : words[i];
				String next = i + 1 < words.length ? words[i + 1].replaceAll("\\.$", "") : ""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// An optional IS is skipped, e.g. in SIGN IS LEADING or PICTURE IS X(5); i moves
				// onto it.
				if (next.equals("IS") && i + 2 < words.length) //$NON-NLS-1$
					next = words[++i + 1].replaceAll("\\.$", ""); //$NON-NLS-1$ //$NON-NLS-2$
				// The long and short forms meet in one case, e.g. COMPUTATIONAL-3 and COMP-3.
				switch (word.replace("COMPUTATIONAL", "COMP")) { //$NON-NLS-1$ //$NON-NLS-2$
				case "PIC": //$NON-NLS-1$
				case "PICTURE": //$NON-NLS-1$
					element.setAttribute("gt_pic", next); //$NON-NLS-1$
					// The picture string is consumed here, so a string such as "X(4)." is not read
					// as a clause, and its period ends the entry.
					last = i + 1 < words.length && words[++i].endsWith("."); //$NON-NLS-1$
					break;
				case "OCCURS": // the most an OCCURS ... TO ... DEPENDING ON table holds //$NON-NLS-1$
					// OCCURS 1 TO 10 DEPENDING ON N stores 10; OCCURS 5 TIMES stores 5.
					element.setAttribute("gt_dmax1", i + 3 < words.length && words[i + 2].equals("TO") ? words[i + 3] : next); //$NON-NLS-1$ //$NON-NLS-2$
					break;
				case "REDEFINES": //$NON-NLS-1$
					element.setAttribute("redefines", next); //$NON-NLS-1$
					break;
				case "LEADING": //$NON-NLS-1$
				case "SEPARATE": //$NON-NLS-1$
					// Joined in order: SIGN LEADING SEPARATE gives LEADINGSEPARATE, which
					// setDatatype matches.
					sign += word;
					break;
				case "COMP": //$NON-NLS-1$
				case "COMP-4": //$NON-NLS-1$
				case "COMP-5": //$NON-NLS-1$
				case "BINARY": //$NON-NLS-1$
					element.setAttribute("usage", "BINARY"); //$NON-NLS-1$ //$NON-NLS-2$
					break;
				case "COMP-3": //$NON-NLS-1$
				case "PACKED-DECIMAL": //$NON-NLS-1$
					element.setAttribute("usage", "PACKED"); //$NON-NLS-1$ //$NON-NLS-2$
					break;
				case "COMP-1": //$NON-NLS-1$
				case "COMP-2": //$NON-NLS-1$
				case "INDEX": //$NON-NLS-1$
				case "POINTER": //$NON-NLS-1$
					// Stored in the short form, e.g. COMPUTATIONAL-2 as COMP-2.
					element.setAttribute("usage", word.replace("COMPUTATIONAL", "COMP")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					break;
				default:
					break;
				}
				if (last)
					break;
			}
			element.setAttribute("sign", sign); //$NON-NLS-1$
			return new COBOLVariable(element);
		} catch (ParserConfigurationException | ITException e) {
			// Both checked failures are rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lays the item and the items under it out from the offset in their record: sets their lengths
	 * and structure offsets. A REDEFINES item starts where the item it redefines starts.
	 * 
	 * @return the offset after the item
	 */
	int layout(int offset) {
		int size;
		if (isGroup()) {
			int next = offset;
			int start = offset;
			for (TreeObject child : getChildren()) {
				if (!(child instanceof COBOLVariable))	// level 66 and 88 entries take no storage
					continue;
				// A redefining child starts at the last non-redefining sibling's start. The group
				// ends at the furthest end.
				boolean redefines = child.getAttribute("redefines") != null; //$NON-NLS-1$
				if (!redefines)
					start = next;
				// Example: A at 0 with 4 bytes, then B REDEFINES A with 6 bytes. B starts at 0,
				// and next becomes 6.
				next = Math.max(next, ((COBOLVariable) child).layout(redefines ? start : next));
			}
			// The size of one occurrence of the group, before OCCURS.
			size = next - offset;
		} else
			size = getElementSize();
		String occurs = getAttribute("gt_dmax1"); //$NON-NLS-1$
		// A numeric bound multiplies the size, so PIC X(4) OCCURS 3 gives 12. Children keep the
		// offsets of the first occurrence.
		if (occurs != null && occurs.matches("\\d+")) //$NON-NLS-1$
			size *= Integer.parseInt(occurs);
		length = size;
		baseoffset = offset;
		setAttribute("length", Integer.toString(size)); //$NON-NLS-1$
		setAttribute("structureoffset", Integer.toString(offset)); //$NON-NLS-1$
		return offset + size;
	}

	/** A group holds data items; an elementary item may hold level 88 condition names only. */
	private boolean isGroup() {
		for (TreeObject child : getChildren()) {
			if (child instanceof COBOLVariable)
				return true;
		}
		return false;
	}

	/** The bytes of one occurrence of an elementary item. */
	private int getElementSize() {
		String usage = getUsage();
		String picture = getExpandedPicture();
		// Only 9s count as digits; S, V and P do not.
		int digits = picture.replaceAll("[^9]", "").length(); //$NON-NLS-1$ //$NON-NLS-2$
		switch (usage) {
		case "COMP-1": //$NON-NLS-1$
		case "INDEX": //$NON-NLS-1$
		case "POINTER": //$NON-NLS-1$
			return 4;
		case "COMP-2": //$NON-NLS-1$
			return 8;
		case "BINARY": //$NON-NLS-1$
			// Halfword, fullword or doubleword: S9(4) takes 2 bytes, S9(5) takes 4, and S9(10)
			// takes 8.
			return digits <= 4 ? 2 : digits <= 9 ? 4 : 8;
		case "PACKED": //$NON-NLS-1$
			// Two digits a byte plus a sign half-byte: S9(4) and S9(5) both take 3 bytes.
			return digits / 2 + 1;
		default:
			// One byte per symbol except S, V and P, plus one for a separate sign. S9(3)V99 takes
			// 5 bytes, or 6 with SIGN SEPARATE.
			return picture.replaceAll("[SVP]", "").length() + (getSign().contains("SEPARATE") ? 1 : 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	private String getUsage() {
		String usage = getAttribute("usage"); //$NON-NLS-1$
		return usage == null ? "DISPLAY" : usage; //$NON-NLS-1$
	}

	private String getSign() {
		String sign = getAttribute("sign"); //$NON-NLS-1$
		return sign == null ? "" : sign; //$NON-NLS-1$
	}

	/** The picture with its repeat counts written out: S9(3)V99 gives S999V99. */
	private String getExpandedPicture() {
		Matcher matcher = REPEAT.matcher(getPicture());
		StringBuffer picture = new StringBuffer();
		while (matcher.find())
			matcher.appendReplacement(picture, matcher.group(1).repeat(Integer.parseInt(matcher.group(2))));
		matcher.appendTail(picture);
		return picture.toString();
	}

	@Override
	public String getDisplayValue() throws Exception {
		switch (getDatatype()) {
		case POINTER:
		case FLOAT:
			// Pointer and floating-point items are shown as hex.
			return getHexValue();
		default:
			return getValue(getData());
		}
	}

	@Override
	public String varyCheck(String s, boolean isNetToHost) {
		return s;
	}

	@Override
	public boolean canEditDisplay() {
		switch (getDatatype()) {
		case ALPHA:
		case SIGNED:
		case UNSIGNED:
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean canEditHex() {
		return getLength() > 0;
	}

	/** The digits after the V of a numeric picture. */
	@Override
	protected int getSigFigRight() {
		String picture = getExpandedPicture();
		// Only numeric items have decimal places, and a picture with no V has none. S9(3)V99 gives
		// 2.
		if (getDatatype() != DataType.SIGNED && getDatatype() != DataType.UNSIGNED || picture.indexOf('V') < 0)
			return 0;
		return picture.substring(picture.indexOf('V')).replaceAll("[^9]", "").length(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected void setDatatype() {
		String usage = getUsage();
		String picture = getExpandedPicture();
		storagetype = StorageType.CHAR;
		// Groups are decided first, so a group's own USAGE never sets its type.
		if (isGroup())
			datatype = DataType.GROUP;
		else if (usage.equals("INDEX") || usage.equals("POINTER")) { //$NON-NLS-1$ //$NON-NLS-2$
			datatype = DataType.POINTER;
			storagetype = StorageType.HEX;
		} else if (usage.startsWith("COMP-")) { //$NON-NLS-1$
			datatype = DataType.FLOAT;
			storagetype = StorageType.HEX;
		} else if (picture.matches("S?[9PV]*9[9PV]*")) { //$NON-NLS-1$
			datatype = picture.startsWith("S") ? DataType.SIGNED : DataType.UNSIGNED; //$NON-NLS-1$
			// Usage and the joined sign clauses pick the storage. DISPLAY with SIGN LEADING
			// SEPARATE gives DISPLAYLEADINGSEPARATE.
			switch (usage + getSign()) {
			case "BINARY": //$NON-NLS-1$
				storagetype = StorageType.BIN;
				break;
			case "PACKED": //$NON-NLS-1$
				storagetype = StorageType.PACK;
				break;
			case "DISPLAYLEADING": //$NON-NLS-1$
				storagetype = StorageType.DISPLAY_SIGNED_LEFT;
				break;
			case "DISPLAYSEPARATE": //$NON-NLS-1$
				storagetype = StorageType.DISPLAY_SIGNED_SEPARATE;
				break;
			case "DISPLAYLEADINGSEPARATE": //$NON-NLS-1$
				storagetype = StorageType.DISPLAY_SIGNED_SEPARATE_LEFT;
				break;
			default:
				storagetype = StorageType.DISPLAY;
			}
		} else
			datatype = DataType.ALPHA;
	}
}
