package com.ca.testingtools.common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The reply to a request: the XML document {@code <reply errorlevel="n" errormessage="text">}
 * whose first child element is the command element, and the attached file, if any.
 */
public class XMLRequest {

	private final byte[] xml;
	private final File attachedFile;
	private Element command;
	private int errorLevel;
	private String errorMessage;

	public XMLRequest(byte[] xml, File attachedFile) throws IOException, SAXException, ParserConfigurationException {
		this.xml = xml;
		this.attachedFile = attachedFile;
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml)).getDocumentElement();
		// errorlevel is required: a missing or non-numeric value throws NumberFormatException,
		// which is unchecked and not declared here.
		errorLevel = Integer.parseInt(root.getAttribute("errorlevel").trim());
		errorMessage = root.getAttribute("errormessage");
		// Text and comment nodes before the command are skipped; command stays null when the root
		// has no child element.
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				command = (Element) node;
				break;
			}
		}
	}

	public int getErrorLevel() {
		return errorLevel;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Overrides the parsed status for later readers; the stored XML bytes stay as received.
	 */
	public void setStatus(int level, String text) {
		errorLevel = level;
		errorMessage = text;
	}

	/**
	 * @return the command element (the first child of the reply root), or null
	 */
	public Element getCommand() {
		return command;
	}

	/**
	 * @return the temporary file holding the binary part of the reply, or null if there was none
	 */
	public File getAttachedFile() {
		return attachedFile;
	}

	/**
	 * @return the reply XML as received
	 */
	public InputStream toInputStream() {
		// A new stream on each call over the same bytes, so the reply can be read more than once.
		return new ByteArrayInputStream(xml);
	}
}
