package com.ca.intertest.common;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

/**
 * Lets only data set name characters into a field (letters, digits, the national characters
 * {@literal @ # $}, the qualifier dot and the hyphen) and turns them to upper case.
 */
public class verifyDSN implements VerifyListener {

	private static final String SPECIALS = "@#$.-"; //$NON-NLS-1$

	@Override
	public void verifyText(VerifyEvent e) {
		// Upper-casing first lets lower-case letters pass the A-Z test; one disallowed character
		// refuses the whole insertion.
		e.text = e.text.toUpperCase();
		for (int i = 0; i < e.text.length(); i++) {
			char c = e.text.charAt(i);
			if ((c < 'A' || c > 'Z') && (c < '0' || c > '9') && SPECIALS.indexOf(c) < 0) {
				e.doit = false;
				return;
			}
		}
	}
}
