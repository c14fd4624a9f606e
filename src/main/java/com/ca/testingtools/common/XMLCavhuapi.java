package com.ca.testingtools.common;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The configuration (PINT) request and its reply.
 * <p>Request body: {@code <cavhuapi function="PINT"/>}.
 * <p>Reply: the first {@code pint} element anywhere in the reply document, e.g.
 * {@code <reply errorlevel="0" errormessage=""><conf><pint intci="Y" intbt="N"/></conf></reply>};
 * attribute {@code intci} / {@code intbt} = "Y" enables CICS / batch debugging, any other value disables it.
 */
public class XMLCavhuapi {

	/**
	 * Static helpers only; never instantiated.
	 */
	private XMLCavhuapi() {
	}

	public static XMLDocument generatePintRequest() throws TTException {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new TTException("Cannot build the PINT request: " + e.getMessage(), e);
		}
		Element root = doc.createElement("cavhuapi");
		root.setAttribute("function", "PINT");
		doc.appendChild(root);
		return new XMLDocument(doc);
	}

	public static Cavhconf parseCavhuapiResponse(Document doc) throws SAXException {
		// Searched anywhere in the document, so wrappers such as conf do not matter; only the
		// first match is used.
		Element pint = (Element) doc.getElementsByTagName("pint").item(0);
		if (pint == null) {
			throw new SAXException("The configuration reply has no pint element");
		}
		// A missing attribute or any value other than exactly Y, lower-case y included, disables
		// that mode.
		return new Cavhconf("Y".equals(pint.getAttribute("intci")), "Y".equals(pint.getAttribute("intbt")));
	}
}
