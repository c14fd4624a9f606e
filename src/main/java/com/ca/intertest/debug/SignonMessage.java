package com.ca.intertest.debug;

import com.ca.intertest.server.ServerElement;
import com.ca.intertest.tools.ITException;

/**
 * Sign-on message carrying a user ID, a password and an encryption code in the submessage.
 */
public class SignonMessage extends com.ca.intertest.tools.SignonMessage
{
	static final String	cacopyright = "Copyright \u00a9 2017 Example Corp";


	public SignonMessage() {
		super();
	}

	/**
	 * Create a Signon message from the Server element
	 * @param server
	 */
	public SignonMessage(ServerElement server)
		throws ITException {
		this();
		setUserid(server.getLogonUser());
		setPassword(server.getPassword());
	}
	
	/**
	 * Construct an instance with information
	 */
	public SignonMessage(String userid, String password) {
		// Uses encryption code 0 when none is given.
		this(userid, password, (short)0);
	}

	/**
	 * Construct an instance with information
	 */
	public SignonMessage(String userid, String password, short encryption) {
		this();

		setUserid(userid);
		setPassword(password);
		// Any ITException from the submessage setter is discarded without logging.
		try {
			setSubmessageID(encryption);
		} catch (ITException e) {
			//			not thrown
		}
	}

	
}
