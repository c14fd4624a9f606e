package com.ca.intertest.ui.views.data;

import com.ca.intertest.common.Logger;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.tools.BreakMessage;
import com.ca.intertest.tools.ChannelReturnMessage;
import com.ca.intertest.tools.MFAddress;
import com.ca.intertest.ui.lister.ListerEditor;

import java.nio.ByteBuffer;

import org.w3c.dom.Element;

/**
 * The registers at a break: the REGS keyword of the break program, as one level-1 item with the
 * sixteen registers R0 to R15 under it (8 bytes each in batch and with wide registers, else 4).
 */
public class RegisterData extends ViewData {
	static final String cacopyright = "Copyright \ufffd 2017 Example Corp";

	private static final int REGISTERS = 16;
	private static final String REGS = "REGS"; //$NON-NLS-1$

	public RegisterData(debugSession session) {
		super(session);
	}

	@Override
	public void load(BreakMessage breakmessage, ListerEditor editor) {
		// Unlike kept data, the registers are rebuilt at each break; an empty or failed reply
		// leaves the view empty.
		roots.clear();
		// With 8-byte registers 16 × 8 = 128 bytes are requested, otherwise 64.
		int size = session.isWideRegs() || session.isBatch() ? 8 : 4;
		int statement = breakmessage.getStatement();
		try {
			ChannelReturnMessage reply = request(breakmessage.getProgram(), REGS, REGISTERS * size);
			if (reply == null || reply.getsegmentCount() == 0)
				return;
			Element element = RegisterVariable.createElement(REGS, 1, 0, REGISTERS * size, statement);
			element.setAttribute("keyword", REGS); //$NON-NLS-1$
			RegisterVariable regs = new RegisterVariable(element);
			ByteBuffer data = ByteBuffer.wrap(getBytes(reply));
			// in batch the host keeps the registers last to first
			if (session.isBatch())
				data = regs.restoreBackingdata(data);
			long base = getAddress(reply.getSegAddrs().get(0));
			regs.backingdata = data;
			regs.setAddress(new MFAddress(base));
			for (int i = 0; i < REGISTERS; i++) {
				RegisterVariable register = new RegisterVariable(
						RegisterVariable.createElement("R" + i, 2, i * size, size, statement)); //$NON-NLS-1$
				// In batch, register i sits in slot 15 - i, so R0 is at base + 120 with 8-byte
				// registers. Offsets into the restored data still follow register order.
				int slot = session.isBatch() ? REGISTERS - 1 - i : i;
				// All registers share the set's buffer.
				register.backingdata = data;
				register.setAddress(new MFAddress(base + slot * size));
				regs.addChild(register);
			}
			roots.add(regs);
		} catch (Exception e) {
			Logger.loggit(e);
		}
	}

	@Override
	public void clear() {
		roots.clear();
	}
}
