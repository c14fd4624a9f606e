package com.ca.intertest.tools;

/**
 * The general checked error of the protocol and plug-in layer, carrying a message or a cause.
 */
public class ITException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ITException() {
		super();
	}

	public ITException(String message) {
		super(message);
	}

	/**
	 * The message becomes cause.toString(), which HexUtil.getErrorText recognises and unwraps to
	 * the cause's text.
	 */
	public ITException(Throwable cause) {
		super(cause);
	}
}
