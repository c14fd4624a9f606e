/*
 * Reads and writes program trace lists as XML files of Order elements, each holding a ProgramName
 * and a Statement number. loadTraceData parses a file into trace records and replaces the debug
 * session's trace with them. saveTraceData writes the session's trace back in the same layout,
 * numbering Order ids from 1. The last parsed document is kept in static fields, so getProgramName
 * only works after loadTraceData has parsed a file at least once.
 */
package com.ca.intertest.common;

import com.ca.intertest.debug.debugSession;
import com.ca.intertest.dialogs.IT_ErrorDialog;
import com.ca.intertest.tools.BacktraceLogMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLTraceUtils {

	/**
	 * Set by each successful parse in loadTraceData and read again by getProgramName; it is null
	 * until the first parse and keeps its old value if a later parse throws.
	 */
	private static Document document;	
	private static NodeList programList;	
	

	/**
	 * Returns the text of the first ProgramName in document order, or null for a null or empty
	 * name, a file with no ProgramName elements, or any parse or read error; in each of those
	 * cases the session's trace is left unchanged.
	 */
	public static String loadTraceData(String filename, debugSession session) {
		if (filename == null || filename.isEmpty())
			return null;
		ArrayList<String> lineList = new ArrayList<String>();
		try {
			File file = new File(filename);
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// trace files carry no DTD; refuse doctypes to block external entities
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			document = documentBuilder.parse(file);

			// Existing trace records are replaced once every record of the file has been read.
			ArrayList<BacktraceLogMessage.TraceLogRecord> records = new ArrayList<BacktraceLogMessage.TraceLogRecord>();
			programList = document.getElementsByTagName("ProgramName");			
			int length = programList.getLength();
			if (programList != null && length > 0) {
				for (int i = 0; i < length; i++) {					
					// Each ProgramName is paired with the Statement of its own Order element, so an
					// Order lacking either is skipped alone.
					Node program = programList.item(i);
					// The search covers all descendants of the parent, so for the layout
					// saveTraceData writes it finds the Statement sibling inside the same Order.
					Node statement = ((Element) program.getParentNode()).getElementsByTagName("Statement").item(0);
					if (statement != null) {
						String p = program.getTextContent();
						String s = statement.getTextContent();
						BacktraceLogMessage logmessage = new BacktraceLogMessage();
						BacktraceLogMessage.TraceLogRecord record = logmessage.new TraceLogRecord();
						record.program = p;
						// A non-numeric Statement throws NumberFormatException before the session's
						// trace is touched; it is reported as an incorrect file format.
						record.firstStatement = Integer.parseInt(s);
						records.add(record);
						// The line list gets entries such as "PROG1 42", one per kept record and
						// in the same order as the records.
						lineList.add(p +" " + s);
					}
				}
				// Clearing before adding makes a load replace the session's trace rather than
				// append to it.
				session.clearTracelogs();
				for (BacktraceLogMessage.TraceLogRecord record : records)
					session.addRecordToTracelog(record);
				session.setLinelistTracelog(lineList);
				// This may name a program whose Order had no Statement and was therefore skipped
				// above.
				return programList.item(0).getTextContent();
			}
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException | NumberFormatException e) {
			e.printStackTrace();
			IT_ErrorDialog.openError(0, "Error", "Could not open file, incorrect file format", e);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * A null trace writes nothing and leaves any existing file as it was; an empty trace writes a
	 * Records element with no children. Write failures surface as TransformerException and open
	 * the save error dialog.
	 */
	public static void saveTraceData(File file, debugSession session) {
		// Running counter for the Order id attribute, so three records get ids 1, 2 and 3;
		// loadTraceData does not read these ids.
		int i = 1;
		try {
			ArrayList<BacktraceLogMessage.TraceLogRecord> traceLogList;
			traceLogList = session.getTracelog();
			if (traceLogList == null)
				return;

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// root elements
			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement("Records");
			doc.appendChild(rootElement);
			for (BacktraceLogMessage.TraceLogRecord record : traceLogList) {
				Element order = doc.createElement("Order");
				rootElement.appendChild(order);
				Attr attr = doc.createAttribute("id");
				attr.setValue(Integer.toString(i++));
				order.setAttributeNode(attr);
				Element programName = doc.createElement("ProgramName");
				programName.appendChild(doc.createTextNode(record.program));
				order.appendChild(programName);
				Element statement = doc.createElement("Statement");
				statement.appendChild(doc.createTextNode(Integer.toString(record.firstStatement)));
				order.appendChild(statement);
			}
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(file);
			transformer.transform(source, result);
			System.out.println("Done Saving Trace Data");
		} catch (TransformerException tfe) {
			tfe.printStackTrace();
			IT_ErrorDialog.openError(8, "Error", "Could not save file", tfe);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Collects every ProgramName text from the last parsed document, dropping repeats but keeping
	 * first-seen order, so A, B, A gives A, B.
	 */
	public static Set<String> getProgramName() {
		Set<String> nameSet = new LinkedHashSet<String>();
		programList = document.getElementsByTagName("ProgramName");
		for (int i = 0; i < programList.getLength(); i++) {
			String name = programList.item(i).getTextContent();
			nameSet.add(name);
		}
		return nameSet;
	}

	
}
