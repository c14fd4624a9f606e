package com.ca.intertest.common;

import com.ca.intertest.attributes.Attribute;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.tools.ITException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The programs of a session and the data structures of a program, for choosing a layout.
 */
public class Structures {

	/** @return the program names of the session's program files */
	public static ArrayList<String> getAvailablePrograms(debugSession session) {
		ArrayList<String> programs = new ArrayList<String>();
		for (Object child : session.getChildren()) {
			// Every child of the session must be a debugFile, or this cast throws
			// ClassCastException.
			debugFile file = (debugFile) child;
			if (file.isProgram())
				programs.add(decorator.getShortName(file.getResource()));
		}
		return programs;
	}

	/**
	 * @return the data items of the program's outline by upper-case name (the first item of each
	 *         name); empty when the listing cannot be read
	 */
	public static HashMap<String, TreeObject> getProgObjs(debugSession session, String prog) {
		HashMap<String, TreeObject> objects = new HashMap<String, TreeObject>();
		try {
			for (Map.Entry<String, ArrayList<TreeObject>> entry : Outline.getInstance(session.getFile(prog)).getNames().entrySet()) {
				for (TreeObject node : entry.getValue()) {
					// Labels are skipped. When a name is declared in several places, the first
					// data item in listing order is kept.
					if (node.getType() == 1) {
						objects.put(entry.getKey(), node);
						break;
					}
				}
			}
		} catch (ITException e) {
			// getInstance fails before the loop starts, so the map comes back empty.
			Logger.loggit(e);
		}
		return objects;
	}

	/**
	 * @return the names of the program's data items of the given level (1 = the records)
	 */
	public static ArrayList<String> getAvailableStructures(String prog, HashMap<String, TreeObject> objects,
			ArrayList<String> programs, int level) {
		ArrayList<String> structures = new ArrayList<String>();
		for (Map.Entry<String, TreeObject> entry : objects.entrySet()) {
			// The level attribute must be set on every item, or the unboxing fails.
			if ((Integer) Attribute.getValue("level", entry.getValue()) == level) //$NON-NLS-1$
				structures.add(entry.getKey());
		}
		return structures;
	}
}
