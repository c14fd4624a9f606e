package com.ca.intertest.ui.views.data;

import com.ca.intertest.common.TreeObject;
import com.ca.intertest.debug.CVMI;
import com.ca.intertest.debug.CVMO;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.tools.BreakMessage;
import com.ca.intertest.tools.ChannelReturnMessage;
import com.ca.intertest.tools.DataRequestMessage;
import com.ca.intertest.tools.DebugMessage;
import com.ca.intertest.tools.HexUtil;
import com.ca.intertest.tools.MFAddress;
import com.ca.intertest.ui.lister.ListerEditor;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * The content model of a data page: root TreeObjects whose storage is read from the host at a
 * break. A root and all the items under it share the root's backing data.
 */
public abstract class ViewData implements ITreeContentProvider {
	static final String cacopyright = "Copyright \ufffd 2017 Example Corp";

	protected final debugSession session;
	/**
	 * The items shown at the top of the tree; the subclasses fill them.
	 */
	protected final ArrayList<TreeObject> roots = new ArrayList<TreeObject>();

	public ViewData(debugSession session) {
		this.session = session;
	}

	/**
	 * Reads the data of the break from the host.
	 * 
	 * @param breakmessage the break
	 * @param editor the open listing of the break program, or null
	 */
	public abstract void load(BreakMessage breakmessage, ListerEditor editor);

	/**
	 * The values are only valid at a break: drops the backing data of every root.
	 */
	public void clear() {
		// The roots stay; only their data and addresses are dropped.
		for (TreeObject root : roots)
			setData(root, null, 0, 0);
	}

	/**
	 * @return the root item the item belongs to, or null
	 */
	public TreeObject getRootObject(TreeObject item) {
		// Walks up the parents to the first root; an item outside every root gives null.
		while (item != null && !roots.contains(item))
			item = item.getParent();
		return item;
	}

	/**
	 * Removes a root item from the view.
	 * 
	 * @return whether the item was a root
	 */
	public boolean deleteObject(TreeObject item) {
		return roots.remove(item);
	}

	public Object[] getElements(Object inputElement) {
		return roots.toArray();
	}

	public Object[] getChildren(Object parentElement) {
		return ((TreeObject) parentElement).getChildren();
	}

	public Object getParent(Object element) {
		TreeObject item = (TreeObject) element;
		// Roots report no parent even when their TreeObject has one, so the viewer treats them as
		// top level.
		return roots.contains(item) ? null : item.getParent();
	}

	public boolean hasChildren(Object element) {
		return ((TreeObject) element).hasChildren();
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public void dispose() {
	}

	/**
	 * Asks the host for the storage named by a core command (a data name or a keyword such as
	 * REGS) in the program at the break: a data request of type 4, answered by reply 40 whose
	 * segments hold the address and the bytes as hex text.
	 * 
	 * @return the reply, or null when the host sent none
	 */
	protected ChannelReturnMessage request(String program, String corecmd, int length) throws Exception {
		CVMI cvmi = new CVMI();
		DataRequestMessage msg = new DataRequestMessage((short) 4);
		msg.setProgram(program);
		msg.setDataLength(length);
		msg.setCoreCmd(corecmd);
		cvmi.addMessage(msg);
		CVMO cvmo = session.getTalker().process(cvmi);
		// Only the first reply 40 counts; all other messages in the output are ignored.
		for (DebugMessage message : cvmo.getMessages()) {
			if (message.getMessageID() == 40)
				return (ChannelReturnMessage) message;
		}
		return null;
	}

	/**
	 * @return the bytes of all the segments of the reply, in order
	 */
	protected static byte[] getBytes(ChannelReturnMessage reply) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The segments are joined in order: "C1C2" then "C3" give three bytes.
		for (String hex : reply.getSegChars())
			bytes.writeBytes(HexUtil.HextoBytes(hex));
		return bytes.toByteArray();
	}

	protected static long getAddress(MFAddress address) {
		// Read as unsigned hex, so an address above 7FFFFFFFFFFFFFFF is stored as a negative long
		// with the same bits.
		return Long.parseUnsignedLong(address.getAddrString(), 16);
	}

	/**
	 * Gives the item and everything under it the backing data; each address is the base plus the
	 * item's structure offset from the root's.
	 */
	protected static void setData(TreeObject item, ByteBuffer data, long base, int rootoffset) {
		item.backingdata = data;
		// No data means no address. With base 0x2000, root offset 8 and item offset 24 the address
		// is 0x2010.
		item.setAddress(data == null ? null : new MFAddress(base + intAttribute(item, "structureoffset") - rootoffset)); //$NON-NLS-1$
		for (TreeObject child : item.getChildren())
			setData(child, data, base, rootoffset);
	}

	protected static int intAttribute(TreeObject item, String key) {
		String value = item.getAttribute(key);
		// A missing or blank attribute counts as 0 and surrounding spaces are ignored; any other
		// text that is not a number throws NumberFormatException.
		return (value == null || value.trim().length() == 0) ? 0 : Integer.parseInt(value.trim());
	}
}
