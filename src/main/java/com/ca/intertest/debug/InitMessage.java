/*
 * Builds the initialisation message for a debug session and fills the inherited message fields
 * from that session. The constructor takes the session directly or through IAdaptable, and throws
 * ITException if neither yields one. CICS sessions supply user, terminal and applid values; other
 * sessions supply settings from their resource property store. getDebugsession works the other
 * way: it looks the session up lazily in the Debug singleton by sessionID, so a message built by
 * the no-arg constructor can still reach its session.
 */
package com.ca.intertest.debug;

import com.ca.intertest.common.Messages;
import com.ca.intertest.common.ResourceProperty;
import com.ca.intertest.tools.FileName;
import com.ca.intertest.tools.HexUtil;
import com.ca.intertest.tools.IDebugMessage;
import com.ca.intertest.tools.ITException;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.eclipse.core.runtime.IAdaptable;

public class InitMessage extends com.ca.intertest.tools.InitMessage implements IDebugMessage {
	static final String	cacopyright = "Copyright \ufffd 2017 Example Corp";

	debugSession debugsession;
	Debug debug	= Debug.getInstance();

	/**
	 * Build an init message for a debug session
	 * 
	 * @param object the debug session, or an adaptable for one
	 * @exception Exception
	 */
	public InitMessage(Object object) throws Exception, ITException {
		this();

		this.object = object;

		if (object instanceof debugSession) {
			debugsession = (debugSession) object;
		} else if (object instanceof IAdaptable) {
			Object obj = ((IAdaptable) object).getAdapter(debugSession.class);
			if ((obj instanceof debugSession)) {
				debugsession = (debugSession) obj;
			}
		}

		if (debugsession == null) {
			throw new ITException(Messages.InitMessage_1);
		}

		ResourceProperty store = debugsession.getStore();

		// CICS sessions are project type 1, with the user ID space-filled to 8 characters and the
		// terminal ID to 4; every other session is type 2.
		if (debugsession.isCICS()) {
			setProjecttype((short) 1);
			setUserid(HexUtil.spaceFill(((debugCICSSession) debugsession).getUserID(), 8));
			setTermid(HexUtil.spaceFill(((debugCICSSession) debugsession).getTermID(), 4));
			setApplid((((debugCICSSession) debugsession).getApplID()));
		} else {
			setProjecttype((short) 2);
			String dsn = store.getString("settingsConvertDSN");
			// A missing or empty DSN leaves the JCL file unset.
			if (dsn != null && dsn.length() > 0) {
				setJCLFile(new FileName((byte) 1, dsn));
			}
			setPLI(store.getBoolean("PL/I"));
			setForceASM(store.getBoolean("settingsForceASM"));
			setEndevorFile(store.getString("protsymEndevor"));
		}

		InetAddress inetaddress = null;
		byte[] ipadd = null;
		try {
			inetaddress = InetAddress.getLocalHost();
			ipadd = inetaddress.getAddress();
		} catch (UnknownHostException ex) {
			// If the local host can't be resolved, a zeroed 4-byte array is used, so the length
			// check below still runs.
			ipadd = new byte[4];
		}

		// iptype is set to 19 only when the local address length matches the inherited IPAddress
		// field.
		if (ipadd.length == IPAddress.length) {
			iptype = 19;
		}

		sessionID = debugsession.getUID();
	}

	public InitMessage() {
		super();
	}

	/**
	 * @return the debugsession
	 */
	public synchronized debugSession getDebugsession() {
		// The lookup and the assignment happen under the same lock, so concurrent callers see one
		// cached session.
		if (debugsession == null) {
			debugsession = debug.getSession(Integer.valueOf(sessionID));
		}
		return debugsession;
	}

	/**
	 * @param debugsession
	 *            the debugsession to set
	 */
	public synchronized void setDebugsession(debugSession debugsession) {
		this.debugsession = debugsession;
	}

}
