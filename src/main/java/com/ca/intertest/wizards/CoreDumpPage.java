package com.ca.intertest.wizards;

import com.ca.intertest.IntertestPlugin;
import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.common.decorator;
import com.ca.intertest.debug.CVMI;
import com.ca.intertest.debug.CVMO;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.tools.ChannelReturnMessage;
import com.ca.intertest.tools.DataRequestMessage;
import com.ca.intertest.tools.DebugMessage;
import com.ca.intertest.tools.HexUtil;
import com.ca.intertest.tools.MFAddress;
import com.ca.intertest.tools.StatusMessage;
import com.ca.intertest.ui.lister.ListerEditor;

import java.util.Arrays;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Hex and character dump of a storage area at a breakpoint. The area is given by a core command
 * "/address/00000000/00000000/length/"; it is sent as a data request (type 4, like the channel
 * request) for CORE_MEMLENGTH bytes. The reply holds the storage as segments of reply 40, each
 * with its address and its bytes as hex text; a status reply (18) is shown as the page error.
 */
public class CoreDumpPage extends WizardPage
{
	static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";

	private static final int BYTES_PER_LINE = 16;

	private final String CONTEXT_HELP_ID = "com.ca.intertest.channelDisplayPage"; //$NON-NLS-1$

	private Text dump;
	private ListerEditor editor;
	private String cmd = ""; //$NON-NLS-1$
	private String shownCmd = null;
	private boolean refresh;

	public CoreDumpPage(String pageName)
	{
		super(pageName);
		setTitle(Messages.CoreDumpPage_0);
	}

	/**
	 * Set the storage area to show. The dump is requested when the page is shown; with refresh
	 * false, an area that is already shown is not requested again.
	 */
	public void initCmd(ListerEditor editor, String cmd, boolean refresh)
	{
		this.editor = editor;
		this.cmd = cmd;
		this.refresh = refresh;
	}

	public void createControl(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));

		dump = new Text(composite, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		dump.setFont(JFaceResources.getTextFont());
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = convertWidthInCharsToPixels(80);
		data.heightHint = convertHeightInCharsToPixels(16);
		dump.setLayoutData(data);

		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, CONTEXT_HELP_ID);
		setControl(composite);
	}

	@Override
	public void setVisible(boolean visible)
	{
		// The dump is requested again when refresh is set or the command has changed. Showing the
		// same area twice without refresh keeps the old text.
		if (visible && (refresh || !cmd.equals(shownCmd)))
		{
			shownCmd = cmd;
			// Example: "/1A2B/00000000/00000000/100/".split("/") gives "", "1A2B", …, so element 1
			// is the address.
			setDescription(String.format(Messages.CoreDumpPage_1, cmd.split("/")[1])); //$NON-NLS-1$
			dump.setText(sendDumpMessage());
		}
		super.setVisible(visible);
	}

	/**
	 * Send the dump request and return the formatted dump; empty when the session is not at a
	 * breakpoint or the request fails.
	 */
	private String sendDumpMessage()
	{
		setErrorMessage(null);
		debugSession session = Debug.getInstance().getSession(editor.getResource().getProject());
		// Without a breakpoint there is nothing to dump. The dump is left empty and no error is
		// set.
		if (!session.isAtBreakpoint())
			return ""; //$NON-NLS-1$
		try
		{
			CVMI cvmi = new CVMI();
			DataRequestMessage msg = new DataRequestMessage((short) 4);
			msg.setProgram(decorator.getShortName(editor.getResource()));
			// The length of the request comes from the preference and not from the length field of
			// the command.
			msg.setDataLength(IntertestPlugin.getDefault().getPreferenceStore().getInt("CORE_MEMLENGTH")); //$NON-NLS-1$
			msg.setCoreCmd(cmd);
			cvmi.addMessage(msg);
			return processCVMO(session.getTalker().process(cvmi));
		}
		catch (Exception e)
		{
			Logger.loggit(e);
			setErrorMessage(HexUtil.getErrorText(e));
		}
		return ""; //$NON-NLS-1$
	}

	private String processCVMO(CVMO cvmo)
	{
		// Addresses are shown with 16 digits when the preference asks for 64-bit addresses.
		boolean wide = IntertestPlugin.getDefault().getPreferenceStore().getBoolean("addrsize"); //$NON-NLS-1$
		StringBuilder text = new StringBuilder();
		for (DebugMessage message : cvmo.getMessages())
		{
			switch (message.getMessageID())
			{
				// A reply can carry several segments. Each segment is formatted after the one
				// before it into the same text.
				case 40:
					ChannelReturnMessage crmsg = (ChannelReturnMessage) message;
					for (int i = 0; i < crmsg.getsegmentCount(); i++)
						formatSegment(text, crmsg.getSegAddrs().get(i), HexUtil.HextoBytes(crmsg.getSegChars().get(i)), wide);
					break;
				case 18:
					StatusMessage smsg = (StatusMessage) message;
					// A status reply becomes the page error, and any segments are still shown.
					setErrorMessage(String.format(Messages.ChannelData_8, smsg.getStatus(), smsg.getMessage()));
					break;
			}
		}
		return text.toString();
	}

	/**
	 * One line per 16 bytes: the address, the bytes in four hex words and the bytes as EBCDIC
	 * characters, with a dot for each control character.
	 */
	private void formatSegment(StringBuilder text, MFAddress address, byte[] data, boolean wide)
	{
		// The address is read as unsigned hex, so 64-bit addresses above 7FFFFFFFFFFFFFFF also
		// parse.
		long start = Long.parseUnsignedLong(address.getAddrString(), 16);
		for (int offset = 0; offset < data.length; offset += BYTES_PER_LINE)
		{
			// The last line can be short. Example: 40 bytes at 1000 give lines at 1000, 1010 and
			// 1020, and the last line holds 8 bytes.
			byte[] line = Arrays.copyOfRange(data, offset, Math.min(offset + BYTES_PER_LINE, data.length));
			MFAddress lineaddress = new MFAddress(start + offset);
			text.append(wide ? lineaddress.getAddrString() : lineaddress.getLowString()).append("  "); //$NON-NLS-1$
			// The hex is filled to 32 characters so that the fixed 8-character slices below stay
			// in range on a short line.
			String hex = HexUtil.spaceFill(HexUtil.toHex(line), BYTES_PER_LINE * 2);
			for (int i = 0; i < hex.length(); i += 8)
				text.append(hex, i, i + 8).append(' ');
			// Control characters become dots, so each byte takes exactly one column between the
			// asterisks.
			String chars = HexUtil.toString(line, true).replaceAll("\\p{Cc}", "."); //$NON-NLS-1$ //$NON-NLS-2$
			text.append(" *").append(HexUtil.spaceFill(chars, BYTES_PER_LINE)).append("*\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
