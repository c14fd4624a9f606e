/*
 * Checks the debug model on real workspace projects. It covers which session class a project
 * nature yields and how a zipped listing becomes a debugFile with an outline. It also covers how a
 * line breakpoint marker becomes set and unset requests that survive a CVMI round trip, and how
 * enabling a file's entry break becomes a request breakpoint. Finally it covers what deleting
 * listings and removing a session do on disk. Projects are built by session() and listings added
 * by listing(), and the two fixed project names are deleted after each test.
 */
package com.ca.intertest.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.intertest.tools.BreakpointMessage;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DebugCoreTest {

	/** Statement (LineID) 8, the MOVE, is on listing line 10. */
	private static final String LISTING = """
		PP 5655-EC6 IBM Enterprise COBOL for z/OS  6.3.0          SAMPLE    Date 01/15/2024  Time 10:00:00   Page     1
		  LineID  PL SL  ----+-*A-1-B--+----2----+----3----+----4----+----5----+----6----+----7-|--+----8 Map and Cross Reference
		  000001                IDENTIFICATION DIVISION.
		  000002                PROGRAM-ID. SAMPLE.
		  000003                DATA DIVISION.
		  000004                WORKING-STORAGE SECTION.
		  000005                01  WS-COUNT          PIC S9(4) COMP VALUE 0.
		  000006                PROCEDURE DIVISION.
		  000007                MAIN-PARA.
		  000008                    MOVE 1 TO WS-COUNT
		  000009                    GOBACK.
		""";

	private final IWorkspace workspace = ResourcesPlugin.getWorkspace();

	@AfterEach
	void deleteProjects() throws Exception {
		// These are the names used by the tests; existence is checked because a test may create
		// only one of them.
		for (String name : new String[] { "DEBUGCORE_BATCH", "DEBUGCORE_CICS" }) {
			IProject project = workspace.getRoot().getProject(name);
			if (project.exists())
				project.delete(true, true, null);
		}
	}

	/**
	 * Every project gets the base intertest nature plus the given one, and the asserts show that
	 * this decides the session class. An optional URI places the project outside the workspace.
	 */
	private debugSession session(String name, String nature, URI... location) throws Exception {
		IProject project = workspace.getRoot().getProject(name);
		IProjectDescription description = workspace.newProjectDescription(name);
		description.setNatureIds(new String[] { "com.ca.intertest.natures.intertest", nature });
		if (location.length > 0)
			description.setLocationURI(location[0]);
		project.create(description, null);
		project.open(null);
		return Debug.getInstance().addDebugSession(project);
	}

	/**
	 * Stores LISTING as the only entry, named "listing", of a zip archive saved as
	 * SAMPLE.intertest in the session's project, then registers that file with the session.
	 */
	private static debugFile listing(debugSession session) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the zip stream before its bytes are taken writes the archive's end records;
		// without that the archive would be incomplete.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("listing"));
			zip.write(LISTING.getBytes(StandardCharsets.US_ASCII));
		}
		IFile file = ((IProject) session.getResource()).getFile("SAMPLE.intertest");
		file.create(bytes.toByteArray(), true, false, null);
		return session.addDebugfile(file);
	}

	@Test
	void naturesPickTheSessionAndOnlyListingsBecomeDebugFiles() throws Exception {
		assertInstanceOf(debugCICSSession.class, session("DEBUGCORE_CICS", "com.ca.intertest.natures.cics"));
		debugSession session = session("DEBUGCORE_BATCH", "com.ca.intertest.natures.batch");
		assertInstanceOf(debugBatchSession.class, session);

		debugFile file = listing(session);
		// The same debugFile is found by program name and, through Debug, by its workspace
		// resource.
		assertSame(file, session.getFile("SAMPLE"));
		assertSame(file, Debug.getInstance().getResource(file.getResource()));
		assertEquals("SAMPLE", file.getTitle());
		assertTrue(file.isProgram());
		assertEquals(10, file.getOutline().getStatementXref().get(8));

		IFile notes = ((IProject) session.getResource()).getFile("notes.txt");
		notes.create(new byte[0], true, false, null);
		// refresh rescans the project, and a file that is no listing gets no debugFile.
		session.refresh();
		assertNull(session.getFile(notes));
	}

	@Test
	void lineBreakpointBecomesTheSetRequestAndOnceKnownTheUnsetRequest() throws Exception {
		debugFile file = listing(session("DEBUGCORE_BATCH", "com.ca.intertest.natures.batch"));
		// sub_type reappears below as the message's submessage ID; the (byte) cast boxes left_type
		// as a Byte rather than an Integer.
		Map<String, Object> attributes = BreakpointMarkerAttributes.getBaseAttributes();
		attributes.put("stmtNumber", 8);
		attributes.put("sub_type", 2);
		attributes.put("left_type", (byte) 1);
		// The message class passed decides the marker type created.
		IMarker marker = BreakpointMessageFactory.buildMarker(attributes, new UnconditionalBreakpointMessage(), file);
		assertEquals("com.ca.intertest.breakpoint.unconditional", marker.getType());
		BreakpointMarker breakpoint = file.addBreakpointMarker(marker);
		assertSame(breakpoint, file.getBreakpointmarkers()[0]);

		// For an enabled breakpoint, the first message is the set request naming program,
		// statement and submessage, with the breakpoint as its object.
		BreakpointMessage set = BreakpointMessageFactory.getInstance(breakpoint)[0];
		assertInstanceOf(UnconditionalBreakpointMessage.class, set);
		assertEquals("SAMPLE", set.getProgram());
		assertEquals(8, set.getStatement());
		assertEquals(2, set.getSubmessageID());
		assertSame(breakpoint, set.getObject());
		// what a server decodes from the packet
		CVMI cvmi = new CVMI();
		cvmi.addMessage(set);
		com.ca.intertest.tools.CVMI received = new com.ca.intertest.tools.CVMI();
		received.setArray(ByteBuffer.wrap(cvmi.getArray()), false);
		assertEquals(8, ((BreakpointMessage) received.getMessage(1)).getStatement());

		// nothing to unset until the host gave the breakpoint an id
		assertEquals(0, BreakpointMessageFactory.getUnsetBPMessage(breakpoint).length);
		// Once the breakpoint has an ID, getUnsetBPMessage returns one unset request that carries
		// it, with submessage 0.
		breakpoint.setBreakpointID(77);
		BreakpointMessage unset = BreakpointMessageFactory.getUnsetBPMessage(breakpoint)[0];
		assertInstanceOf(UnsetBreakpointMessage.class, unset);
		assertEquals(77, unset.getBreakpointID());
		assertEquals(0, unset.getSubmessageID());

		// a disabled marker asks the host to remove it
		marker.setAttribute("BREAKPOINT_ENABLED", false);
		// With the marker disabled, getInstance answers with an unset request instead of a set
		// request.
		assertInstanceOf(UnsetBreakpointMessage.class, BreakpointMessageFactory.getInstance(breakpoint)[0]);

		// a conditional breakpoint duplicates the conditional marker on its statement only
		BreakpointMarker conditional = file.addBreakpointMarker(BreakpointMessageFactory.buildMarker(attributes, new ConditionalBreakpointMessage(), file));
		// equals here takes a marker and is true only for the conditional marker the message was
		// built from, not for the unconditional one on the same statement.
		assertTrue(new ConditionalBreakpointMessage(conditional).equals(conditional));
		assertFalse(new ConditionalBreakpointMessage(conditional).equals(breakpoint));
	}

	@Test
	void entryBreakOfTheMarkerGroupIsAnInitialRequestBreakpoint() throws Exception {
		debugFile file = listing(session("DEBUGCORE_BATCH", "com.ca.intertest.natures.batch"));
		// A new listing has no initial breakpoint until its entry break is enabled and the group
		// is saved.
		assertFalse(file.hasInitialBreakpoint());
		debugMarkerGroup group = file.getMarkergroup();
		// The first child of the marker group is the entry request breakpoint.
		IDebugMarker entry = group.getChildren()[0];
		assertEquals(IDebug.ENTRY_RBP, entry.getCommandID());
		entry.setEnabled(true);
		// Only after save does the file get a breakpoint marker, which the asserts below read
		// back.
		group.cleanEnable();
		group.checkChanged();
		group.save();

		assertTrue(file.hasInitialBreakpoint());
		// The entry break becomes the file's first breakpoint marker and yields an enabled
		// RequestBreakpointMessage.
		BreakpointMarker rbp = file.getBreakpointmarkers()[0];
		BreakpointMessage request = BreakpointMessageFactory.getInstance(rbp)[0];
		assertInstanceOf(RequestBreakpointMessage.class, request);
		assertTrue(request.isEnabled());
		// After saving, the group still exists and its entry child stays enabled.
		assertNotNull(file.getMarkergroup());
		assertTrue(file.getMarkergroup().getChildren()[0].isEnabled());
	}

	/** Issue 38: a session's listings are all deleted; removing the session of a closed project kept elsewhere keeps its folder. */
	@Test
	void allListingsAreDeletedAndTheFolderOfAClosedProjectIsKept(@TempDir Path folder) throws Exception {
		// The project's location is the temporary folder, so its .project file can be looked for
		// there after removal.
		debugSession session = session("DEBUGCORE_BATCH", "com.ca.intertest.natures.batch", folder.toUri());
		IFile sample = (IFile) listing(session).getResource();
		// The copy makes a second listing, so the check shows that deleteAllDebugfiles removes
		// every listing, not only the first.
		sample.copy(sample.getFullPath().removeLastSegments(1).append("OTHER.intertest"), true, null);
		assertEquals(2, session.getChildren().length);
		session.deleteAllDebugfiles();
		assertFalse(session.hasChildren());

		((IProject) session.getResource()).close(null);
		// The project is closed before the session is removed; the folder outside the workspace,
		// with its .project file, has to stay on disk.
		Debug.getInstance().removeDebugSession(session);
		assertTrue(Files.exists(folder.resolve(".project")));
	}
}
