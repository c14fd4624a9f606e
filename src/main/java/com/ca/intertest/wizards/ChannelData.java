package com.ca.intertest.wizards;

import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.common.TreeObject;
import com.ca.intertest.common.decorator;
import com.ca.intertest.debug.CVMI;
import com.ca.intertest.debug.CVMO;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.tools.ChannelReturnMessage;
import com.ca.intertest.tools.DataRequestMessage;
import com.ca.intertest.tools.DebugMessage;
import com.ca.intertest.tools.MFAddress;
import com.ca.intertest.tools.StatusMessage;
import com.ca.intertest.ui.lister.ListerEditor;

import java.util.ArrayList;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Functionality for channel selection page.
 *
 */
public class ChannelData implements ITreeContentProvider
{
	@SuppressWarnings("unused")
	static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";

	private static final Debug debug = Debug.getInstance();
	private debugSession session;
	private ListerEditor editor;
	private ArrayList<TreeObject> channelObjects = null;
	private String[] segchars;
	private MFAddress[] segaddrs;
	private Integer[] seglengths;
	private String channel = "";
	private String saveChannel = "";
	/**
	 * Keys for this model
	 */
	protected final String UniqueKey = Integer.toString(this.hashCode());

	/**
	 *
	 * Simple constructor.
	 *
	 * @param resource
	 *            - the resource that will provide listing and breakpoint
	 */
	public ChannelData(IResource resource, ListerEditor lsteditor)
	{
		session = debug.getSession(resource.getProject());
		editor = lsteditor;
	}

	/**
	 * Find objects; not supported, always null.
	 */
	public TreeObject[] findObjects(String name)
	{
		return null;
	}

	/**
	 * Delete the object; not supported.
	 *
	 * @param treeobject
	 * @return always false
	 */
	public boolean deleteObject(TreeObject treeobject)
	{

		return false;
	}

	/**
	 * Get the top level container.
	 */
	public TreeObject getRootObject(TreeObject item)
	{
		// Walks up the parents until it finds a node whose unique-key attribute is non-empty. It
		// returns null if the chain ends first.
		if (item == null) // an error?
			return null;
		String markerid = item.getAttribute(getUniqueKey());
		if (markerid != null && markerid.length() != 0) // are we the root?
			return item;
		return getRootObject(item.getParent()); // try looking at parent...
	}

	/**
	 * Remove the row provided; not supported.
	 *
	 * @param item -
	 *            the row
	 */
	public boolean removeObject(TreeObject item)
	{
		return false;
	}

	/**
	 * Return the children for this parent.
	 */
	public Object[] getChildren(Object parentElement)
	{
		if (parentElement instanceof TreeObject)
		{
			TreeObject treeobject = (TreeObject) parentElement;
			return treeobject.getChildren();
		}
		return new Object[0];
	}

	/**
	 * Return the parent for this child.
	 *
	 * An element carrying the unique key is a root and has no parent.
	 */
	public Object getParent(Object element)
	{
		if (element instanceof TreeObject)
		{
			TreeObject treeobject = (TreeObject) element;
			// Any node carrying the key, even an empty value, counts as a root and reports no
			// parent.
			if (treeobject.getAttribute(UniqueKey) != null)
				return null;
			return treeobject.getParent();
		}
		return null;
	}

	/**
	 * Does this have children...
	 */
	public boolean hasChildren(Object element)
	{
		if (element instanceof TreeObject)
			return ((TreeObject) element).hasChildren();
		return false;
	}

	/**
	 * Get the top level elements.
	 */
	public Object[] getElements(Object inputElement)
	{
		// The first call asks the session for channel data. After that the cached list is
		// returned, even if it is empty.
		if (channelObjects == null)
			return sendChannelMemoryMessage();
		return channelObjects.toArray();
	}

	/**
	 * Update our reference to the root. We have nothing to do here.
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
		// no-op
	}

	/**
	 * Dispose of all objects.
	 */
	public void dispose()
	{
		// no-op
	}

	/**
	 * Send channel data message request
	 */
	public Object[] sendChannelMemoryMessage()
	{
		// The list is reset before the request, so a failed request or a call made outside a
		// breakpoint leaves an empty cache rather than null.
		channelObjects = new ArrayList<TreeObject>();
		DataRequestMessage msg = null;
		if (session.isAtBreakpoint())
		{
			CVMO cvmo = null;
			try
			{
				CVMI cvmi = new CVMI();
				// The request carries no data, only the "CHANNEL" core command and this program's
				// short name.
				msg = new DataRequestMessage((short) 4);
				msg.setProgram(decorator.getShortName(editor.getResource()));
				msg.setDataLength(0);
				msg.setCoreCmd("CHANNEL");
				cvmi.addMessage(msg);

				cvmo = session.getTalker().process(cvmi);
				return processCVMO(cvmo);
			}
			catch (Exception e)
			{
				Logger.loggit(e);
			}
		}
		return new TreeObject[0];
	}

	/**
	 * Given the output of a process, build the display
	 *
	 * @param cvmo
	 */
	protected Object[] processCVMO(CVMO cvmo)
	{
		ChannelReturnMessage crmsg;
		TreeObject treeobject = null;

		// Replies for one channel are assumed to arrive next to each other. Each change of channel
		// name closes the previous channel node and opens a new one. Replies such as A,A,B give
		// two roots, A holding two containers and B holding one.
		saveChannel = "";
		for (DebugMessage message : cvmo.getMessages())
		{
			switch (message.getMessageID())
			{
				case 40: // channel return
					crmsg = (ChannelReturnMessage) message;
					channel = crmsg.getChannel();
					if (!channel.equals(saveChannel))
					{
						if (saveChannel.length() > 0)
							channelObjects.add(treeobject);
						treeobject = new TreeObject(channel, "1");
						treeobject.setAttribute("level", "1");
						treeobject.setAddress(crmsg.getAddress());
						saveChannel = channel;
					}
					try
					{
						treeobject.addChild(doAddContainer(crmsg));
					}
					catch (Exception e)
					{
						Logger.loggit(e);
					}
					break;
				case 18: // status message
					StatusMessage smsg = (StatusMessage) message;
					Shell shell = Display.getDefault().getActiveShell();
					String text = String.format(Messages.ChannelData_8, smsg.getStatus(), smsg.getMessage());
					MessageDialog.openWarning(shell, Messages.ChannelData_9, text);
					// A status message ends processing with an empty result, even if some channels
					// were already collected.
					return new TreeObject[0];
			}

		}
		// The last channel node is added only after the loop ends, because additions normally
		// happen when the channel name changes.
		if (saveChannel.length() > 0)
		{
			channelObjects.add(treeobject); // add last
			return channelObjects.toArray();
		}
		return new TreeObject[0];
	}

	/**
	 * Do container level info
	 *
	 * @param crmsg
	 * @return TreeObject
	 * @throws Exception
	 */
	private TreeObject doAddContainer(ChannelReturnMessage crmsg) throws Exception
	{
		String str;

		TreeObject child = new TreeObject(crmsg.getContainer(), "1");
		Object[] objschars = crmsg.getSegChars().toArray();
		Object[] objsaddrs = crmsg.getSegAddrs().toArray();
		Object[] objslths = crmsg.getSegLengths().toArray();
		int len = objschars.length;
		segchars = new String[len];
		segaddrs = new MFAddress[len];
		seglengths = new Integer[len];

		for (int i = 0; i < len; i++)
		{
			segchars[i] = objschars[i].toString();
			segaddrs[i] = (MFAddress) objsaddrs[i];
			seglengths[i] = (Integer) objslths[i];
		}

		child.setAttribute("level", "2");
		// The reported length is the first segment plus each later segment with 40 added. For
		// example, segments of 100 and 50 give 100 + 50 + 40 = 190.
		int lth = seglengths[0];
		int segmentcount = crmsg.getsegmentCount();
		if (segmentcount > 1)
		{
			for (int i = 1; i < segmentcount;
					i++)
			{
				lth += seglengths[i] + 40; // add segment length plus 40
			}
		}

		if (crmsg.getCurrFlag() == 0)
			str = " ";
		else
			str = "*";
		child.setAttribute("curr", str);
		child.setAttribute("cpgid", crmsg.getCodePage());
		child.setAttribute("length", String.valueOf(lth));
		child.setAttribute("data", segchars[0]);
		child.setAddress(segaddrs[0]);

		if (segmentcount > 1)
		{
			for (int i = 1; i < segmentcount; i++) // Process additional
													// segments for this
													// container.
			{
				// Each extra segment becomes a level-3 child, named by the low part of its
				// address.
				TreeObject grandChild = new TreeObject(segaddrs[i].getLowString(), "1");
				grandChild.setAttribute("level", "3");
				grandChild.setAttribute("data", segchars[i]);
				grandChild.setAddress(segaddrs[i]);
				child.addChild(grandChild);
			}
			return child;
		}

		return child;

	}

	/**
	 * Given Unique marker, return it
	 *
	 * @return
	 */
	public String getUniqueKey()
	{
		return UniqueKey;
	}
}
