package com.ca.intertest.common;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

/**
 * Lets only the digits 0-9 into a field; with signed, also a minus sign typed at the start.
 */
public class verifyDigit implements VerifyListener {

	private final boolean signed;

	/**
	 * @param signed whether a leading minus sign is allowed
	 */
	public verifyDigit(boolean signed) {
		this.signed = signed;
	}

	@Override
	public void verifyText(VerifyEvent e) {
		for (int i = 0; i < e.text.length(); i++) {
			char c = e.text.charAt(i);
			// e.start + i is the character's position in the field, so a minus passes only as the
			// field's first character.
			if ((c < '0' || c > '9') && !(signed && c == '-' && e.start + i == 0)) {
				e.doit = false;
				return;
			}
		}
	}
}
