package com.ca.intertest.ui.views.data;

import com.ca.intertest.attributes.Attribute;
import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Outline;
import com.ca.intertest.common.TreeObject;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.tools.BreakMessage;
import com.ca.intertest.tools.ChannelReturnMessage;
import com.ca.intertest.tools.IScanSource;
import com.ca.intertest.tools.Statement;
import com.ca.intertest.ui.lister.ListerEditor;

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

/**
 * The kept data items: at each break the data items named by the statement where the program
 * stopped are kept, and the storage of every kept item is read again. Kept items stay until they
 * are deleted.
 */
public class KeepData extends ViewData {
	static final String cacopyright = "Copyright \ufffd 2017 Example Corp";

	/**
	 * The program each root was kept in; its data is requested in that program.
	 */
	private final HashMap<TreeObject, String> programs = new HashMap<TreeObject, String>();

	public KeepData(debugSession session) {
		super(session);
	}

	@Override
	public void load(BreakMessage breakmessage, ListerEditor editor) {
		// Without an editor, as after an edit, nothing new is kept and only the existing roots are
		// read again.
		if (editor != null)
			keep(editor, breakmessage.getProgram(), breakmessage.getStatement());
		for (TreeObject root : roots) {
			// Each root is read on its own: a failure is logged and blanks that root only, and the
			// others are still read.
			try {
				int length = ((Integer) Attribute.getValue("length", root)).intValue(); //$NON-NLS-1$
				ChannelReturnMessage reply = request(programs.get(root), root.getName(), length);
				// With no reply or no segments, the item shows no address and no value.
				if (reply == null || reply.getsegmentCount() == 0)
					setData(root, null, 0, 0);
				else {
					byte[] bytes = getBytes(reply);
					// the listing outline gives no lengths: the host's reply sizes the kept item
					if (intAttribute(root, "length") == 0) //$NON-NLS-1$
						root.setAttribute("length", Integer.toString(bytes.length)); //$NON-NLS-1$
					// The first segment's address is the root's base. A child at offset 20 under a
					// root at offset 12 with base 0x1000 gets 0x1008.
					setData(root, ByteBuffer.wrap(bytes), getAddress(reply.getSegAddrs().get(0)),
							intAttribute(root, "structureoffset")); //$NON-NLS-1$
				}
			} catch (Exception e) {
				Logger.loggit(e);
				setData(root, null, 0, 0);
			}
		}
	}

	@Override
	public boolean deleteObject(TreeObject item) {
		// The program is dropped with its root, so the map holds only kept roots.
		programs.remove(item);
		return super.deleteObject(item);
	}

	/**
	 * An item is kept once by its name in its program: a refreshed listing has a new outline,
	 * whose items are other objects.
	 */
	private boolean isKept(TreeObject item, String program) {
		for (TreeObject root : roots)
			if (root.getName().equals(item.getName()) && program.equals(programs.get(root)))
				return true;
		return false;
	}

	/**
	 * Keeps the data items named in the source lines of the statement.
	 */
	private void keep(ListerEditor editor, String program, int statement) {
		Outline outline = editor.getOutline();
		if (outline == null)
			return;
		// A statement with no line in the listing keeps nothing.
		Integer line = outline.getStatementXref().get(statement);
		if (line == null)
			return;
		Statement stmt = outline.getStmtTree().hasLinenumber(line.intValue());
		// A statement that spans several lines is scanned up to its last line; otherwise only its
		// first line is scanned.
		int last = (stmt == null) ? line.intValue() : stmt.getLastLine();
		IScanSource scansource = editor.getScansource();
		IDocument document = editor.getDocument();
		for (int ix = line.intValue(); ix <= last; ix++) {
			try {
				// Listing line numbers start at 1, document lines at 0.
				IRegion region = document.getLineInformation(ix - 1);
				String source = scansource.getSourceSegment(document.get(region.getOffset(), region.getLength()));
				for (String token : scansource.getStringTokens(source)) {
					// Names are qualified by the six-digit statement number: statement 42 and
					// token X give "000042:X".
					TreeObject[] items = outline.getQualifiedObjects(String.format("%06d:%s", statement, token)); //$NON-NLS-1$
					// Only the first match is kept, and only once per name and program.
					if (items.length > 0 && !isKept(items[0], program)) {
						roots.add(items[0]);
						programs.put(items[0], program);
					}
				}
			} catch (BadLocationException e) {
				// A line outside the document is logged and skipped; the remaining lines are still
				// scanned.
				Logger.loggit(e);
			}
		}
	}
}
