/*
 * Models a register, or the register set, as a variable built from a DOM element made by
 * createElement. Its value is always shown as hex text and can be edited only in hex.
 */
package com.ca.intertest.ui.views.data;

import com.ca.intertest.common.Variable;
import com.ca.intertest.tools.ITException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A register, or the whole register set (keyword REGS, level 1), shown and edited in hex.
 */
public class RegisterVariable extends Variable {
	static final String cacopyright = "Copyright \ufffd 2017 Example Corp";

	/**
	 * A single document, made on the first createElement call and reused afterwards, owns every
	 * register element.
	 */
	private static Document document = null;

	public RegisterVariable(Element element) throws ITException {
		super(element);
	}

	/**
	 * Builds the element a register variable is made from.
	 */
	static Element createElement(String name, int level, int offset, int length, int statement)
			throws ParserConfigurationException {
		if (document == null)
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element element = document.createElement("variable"); //$NON-NLS-1$
		element.setAttribute("name", name); //$NON-NLS-1$
		element.setAttribute("type", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		element.setAttribute("level", Integer.toString(level)); //$NON-NLS-1$
		// The offset within the register set; with 4-byte registers R3 gets 12.
		element.setAttribute("structureoffset", Integer.toString(offset)); //$NON-NLS-1$
		element.setAttribute("length", Integer.toString(length)); //$NON-NLS-1$
		element.setAttribute("statementnumber", Integer.toString(statement)); //$NON-NLS-1$
		return element;
	}

	@Override
	public String getDisplayValue() throws Exception {
		// The value column therefore shows the same text as the hex column.
		return getHexValue();
	}

	@Override
	public String varyCheck(String s, boolean isNetToHost) {
		// Input text is passed through unchanged in both directions.
		return s;
	}

	@Override
	public boolean canEditDisplay() {
		// BasicEditingSupport refuses the value column and allows the hex column.
		return false;
	}

	@Override
	public boolean canEditHex() {
		return true;
	}

	@Override
	protected int getSigFigRight() {
		return 0;
	}

	@Override
	protected void setDatatype() {
		datatype = DataType.UNKNOWN;
		// Hex storage with an unknown data type.
		storagetype = StorageType.HEX;
	}
}
