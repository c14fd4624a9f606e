package com.ca.intertest.common;

import com.ca.intertest.debug.debugSession;

import org.eclipse.core.resources.IProject;

/**
 * Writes a placeholder listing for a member that has no listing on the host: a terminal or
 * transaction id ("$TERM_"/"$TRAN_" + id, attribute item_type TERMID/TRANID), a load module, or
 * a program whose listing could not be loaded. The listing names the member and its item type,
 * followed by an optional text. The session registers the file.
 */
public class DummyListing {

	private final Member member;
	private final debugSession session;
	private final String text;
	private int result = 0;
	private Throwable interrupt = null;

	public DummyListing(Member member, debugSession session) {
		this(member, session, null);
	}

	/**
	 * @param text further lines of the placeholder, or null
	 */
	DummyListing(Member member, debugSession session, String text) {
		this.member = member;
		this.session = session;
		this.text = text;
	}

	/**
	 * Writes the placeholder listing file; a failure is kept as the interrupt.
	 */
	public void build() {
		try {
			// The first line holds the member name, then its item type when one is set.
			StringBuilder listing = new StringBuilder(member.getName());
			String itemtype = member.getAttribute("item_type"); //$NON-NLS-1$
			if (itemtype != null)
				listing.append(' ').append(itemtype);
			if (text != null)
				listing.append(IConstants.LINEFEED).append(text);
			listing.append(IConstants.LINEFEED);
			// The text is encoded in the project's default charset.
			String charset = ((IProject) session.getResource()).getDefaultCharset();
			LoadListing.write(session, member, listing.toString().getBytes(charset));
			// 2 on any success, whatever write returns for an existing file.
			result = 2;
		} catch (Exception e) {
			// Failures are logged and kept, not thrown; callers read them from getInterrupt.
			Logger.loggit(e);
			interrupt = e;
		}
	}

	/** @return 2 when the placeholder was written, else 0 */
	public int getResult() {
		return result;
	}

	/** @return what stopped the build, or null */
	public Throwable getInterrupt() {
		return interrupt;
	}
}
